/*
 * Holds the details of a failed call: status code, Retrofit response if any, numeric request type
 * and error message.
 */
package nortetor.app.model.api

import retrofit2.Response

class ApiError(code: Int, responseBody: Response<*>?, apiurl: String, reqType: Int, error: String) {
    val code: Int
    val response: Response<*>?
    val requestType: Int
    val error: String

    init {
        this.code = code
        this.response = responseBody
        this.requestType = reqType
        this.error = error
    }


}
