/*
 * Adds two headers to every request sent through the OkHttp clients that ApiClient builds. One is
 * a Basic Authorization header made by Base64-encoding a byte array, and the other is a User-Agent
 * of "android". The URL is rebuilt unchanged, and method and body pass through.
 */
package nortetor.app.model.api

import android.util.Base64
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class AuthInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val originalHttpUrl = original.url


        val url = originalHttpUrl.newBuilder()
                .build()

        val toByteAuthorization = "".toByteArray()
        val authHeader = "Basic " + Base64.encodeToString(toByteAuthorization, Base64.NO_WRAP)

        // addHeader does not replace headers of the same name, so a request that already had one
        // carries both values.
        val requestBuilder = original.newBuilder()
            .addHeader("Authorization", authHeader)
            .addHeader("User-Agent", "android")
            .method(original.method, original.body)
            .url(url)

        val request = requestBuilder.build()
        return chain.proceed(request)
    }


}
