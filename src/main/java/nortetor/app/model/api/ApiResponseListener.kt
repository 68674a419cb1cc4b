package nortetor.app.model.api

import retrofit2.Response

/**
 * Receives the outcome of a request sent through ApiClient.enqueueWithLogging; code is the request
 * type the caller passed.
 */
interface ApiResponseListener {
    fun onSuccess(code: Int, response: Response<*>, apiurl: String)

    fun onError(code: Int, error: String, apiurl: String)
}
