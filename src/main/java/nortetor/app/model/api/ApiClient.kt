/*
 * Builds and hands out the app's Retrofit clients and runs its network calls with logging. There
 * is one ApiClient per process, made lazily through a private holder. Each of its two Retrofit
 * objects is built on first request with its own OkHttp client, which adds the auth headers, long
 * timeouts and, on old Android versions, a TLS 1.2 setup. enqueueWithLogging sends a call, reports
 * the outcome to an ApiResponseListener with a reason code, and logs failures and non-zero ERRCODE
 * results to analytics along with the stored MatriId.
 */
package nortetor.app.model.api

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import nortetor.app.analytics.AppAnalyticsManager
import nortetor.app.model.AppPreferences
import nortetor.app.model.entity.BaseResponse
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okio.Buffer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.security.KeyStore
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class ApiClient {

    @JvmField
    var retrofit: Retrofit? = null
    @JvmField
    var ngRetrofit: Retrofit? = null
    /**
     * Resolved once, when the instance is created, so a later change to the nortetor.server
     * property does not move this base address.
     */
    val baseUrl = serverUrl("https://oapi.nortetor.app/")

    /**
     * Built on the first call and reused after that. ResponseConverterFactory is registered before
     * the Gson converter, and Retrofit asks converter factories in order, so Gson handles only the
     * types the first one declines.
     */
    fun getRetrofit(): Retrofit? {
        if (retrofit == null) {
            val httpClient = buildHttpClient()
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ResponseConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .client(httpClient)
                .callbackExecutor(mainThread)
                .build()
        }
        return retrofit
    }

    /**
     * Same setup as getRetrofit but against the ng host, and serverUrl is applied at build time
     * rather than when the instance is created.
     */
    fun getNgRetrofit(): Retrofit? {
        if (ngRetrofit == null) {
            val httpClient = buildHttpClient()
            ngRetrofit = Retrofit.Builder()
                .baseUrl(serverUrl("https://ng.nortetor.app/"))
                .addConverterFactory(ResponseConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .client(httpClient)
                .callbackExecutor(mainThread)
                .build()
        }
        return ngRetrofit
    }

    companion object {
        // Callbacks run on the main thread, as Retrofit does on a device, so listeners may set
        // LiveData values.
        private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

        /**
         * The lazy delegate and the holder object together mean ApiClient is constructed on the
         * first getInstance call, and lazy's default mode synchronizes that first access.
         */
        private val lazyInstance = lazy { ApiClientHolder.instance }

        fun getInstance(): ApiClient {
            return lazyInstance.value
        }

        /**
         * The server address setting: the system property "nortetor.server" (e.g.
         * "http://127.0.0.1:8080/") takes the place of the scheme and host of every address the app
         * calls; unset, the address is returned unchanged.
         */
        @JvmStatic
        fun serverUrl(url: String): String {
            val server = System.getProperty("nortetor.server") ?: return url
            return url.replaceFirst(Regex("^https?://[^/]+/?"), server.trimEnd('/') + "/")
        }

        fun <T> enqueueWithLogging(
            baseCall: Call<T>,
            listener: ApiResponseListener,
            requestType: Int,
            className: Context
        ) {
            // Builds a debug string of the URL, "&" and the request body copied into a Buffer as
            // UTF-8. A GET has no body, so its string ends in a bare "&". If building it throws,
            // an empty string is used and the call is still sent.
            val urlWithParams: String = try {
                val buffer = Buffer()
                baseCall.request().body?.writeTo(buffer)
                baseCall.request().url.toString() + "&" + buffer.readUtf8()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            baseCall.enqueue(object : Callback<T> {
                override fun onFailure(call: Call<T>, t: Throwable) {
                    /* Handle the failure */
                    val errorCode = "ErrorCode_" + t.message
                    // getInstance runs first so the preference fields are set before getPreference
                    // reads MatriId. Reason code "1" marks a transport failure.
                    AppPreferences.PreferencesProvider.getInstance(className)
                    AppAnalyticsManager.EventTracker.logEvent(
                        className,
                        errorCode,
                        "Matriid_" + AppPreferences.PreferencesProvider.getInstance(className).getPreference("", "MatriId") + "ApiReqType_" + requestType,
                        "ClassName_${className.javaClass.simpleName}"
                    )
                    Log.d("error", t.toString())
                    listener.onError(requestType, "1", urlWithParams)
                    call.cancel()
                }

                override fun onResponse(call: Call<T>, response: Response<T>) {
                    // Reason code "2" means a body arrived with a status other than 200, for
                    // example 201. Retrofit leaves body null for non-2xx statuses, so a 404
                    // reaches the else branch with code "3". Any exception from the listener or
                    // the analytics calls ends in the catch below and is not rethrown to Retrofit.
                    try {
                        if (response.body() != null && response.body() != "") {
                            if (response.code() == 200)
                                listener.onSuccess(requestType, response, urlWithParams)
                            else {
                                listener.onError(requestType, "2", urlWithParams)
                                call.cancel()
                            }
                            // Runs after the listener has been called. For request types other
                            // than 12, 11 and 14, the cast throws ClassCastException if the body
                            // is not a BaseResponse.
                            if (requestType != 12 && requestType != 11 && requestType != 14) {
                                val baseResponse: BaseResponse? = response.body() as BaseResponse?
                                if (baseResponse == null || baseResponse.ERRCODE != 0) {
                                    AppPreferences.PreferencesProvider.getInstance(className)
                                    AppAnalyticsManager.EventTracker.logEvent(
                                        className,
                                        "ErrorCode_" + baseResponse?.ERRCODE,
                                        "Matriid_" + AppPreferences.PreferencesProvider.getInstance(className).getPreference("", "MatriId") + "ApiReqType_" + requestType,
                                        "ClassName_${className.javaClass.simpleName}"
                                    )
                                }
                            }
                        } else {

                            AppPreferences.PreferencesProvider.getInstance(className)
                            AppAnalyticsManager.EventTracker.logEvent(
                                className,
                                "ErrorCode_null",
                                "Matriid_" + AppPreferences.PreferencesProvider.getInstance(className).getPreference(
                                    "",
                                    "MatriId"
                                ) + "ApiReqType_" + requestType,
                                "ClassName_${className.javaClass.simpleName}"
                            )
                            listener.onError(requestType, "3", urlWithParams)
                            call.cancel()
                        }
                    } catch (ignored: Exception) {
                        ignored.printStackTrace()
                    }

                }
            })
        }

        /**
         * Each call creates a new OkHttpClient, so the two Retrofit objects share no connection
         * pool or dispatcher.
         */
        private fun buildHttpClient(): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor())
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(62, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)

            enableLegacyTls(builder)

            return builder.build()
        }

        @Throws(IOException::class)
        fun <T> parseBody(response: Response<*>, cls: Class<T>): T? {
            // A converter may hand back a raw String, which is parsed here with createGson.
            // Otherwise the body is returned through an unchecked cast that is only checked when
            // the caller uses the value as T.
            return if (response.body() is String) {
                // Can be casted string
                createGson().fromJson(response.body()!!.toString(), cls)
            } else {
                // Can be casted Object
                response.body() as T?
            }
        }

        @Throws(IOException::class)
        fun parseBodyValue(response: Response<*>, cls: Class<*>?): Any? {
            // Same choice as parseBody, but the result is untyped and the caller casts it.
            return if (response.body() is String) {
                // Can be casted string
                createGson().fromJson(response.body().toString() + "", cls)
            } else {
                // Can be casted Object
                response.body()
            }
        }

        fun enableLegacyTls(builder: OkHttpClient.Builder) {
            // LOLLIPOP_MR1 is API 22, so the custom socket factory and connection specs apply only
            // on API 21 and below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                return
            }
            // Any exception in this block is swallowed. Steps already applied stay on the builder,
            // so a failure after sslSocketFactory leaves the factory set with default connection
            // specs.
            try {
                val sslContext: SSLContext = SSLContext.getInstance("TLSv1.2")
                sslContext.init(null, null, null)
                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers = trustManagerFactory.trustManagers
                // OkHttp's sslSocketFactory overload needs the platform's default
                // X509TrustManager, so anything other than exactly one such manager stops the
                // setup.
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                    throw IllegalStateException("Unexpected default trust managers:" + trustManagers.contentToString())
                }
                val trustManager = trustManagers[0] as X509TrustManager

                val noSSLv3Factory = TlsSocketFactory(sslContext.socketFactory)
                builder.sslSocketFactory(noSSLv3Factory, trustManager)

                // Specs are tried in list order: first a modern spec limited to TLS 1.2, then the
                // compatible spec, then cleartext for http addresses.
                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()

                val specs = ArrayList<ConnectionSpec>()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)

                builder.connectionSpecs(specs)
            } catch (exc: Exception) {
            }
        }

        /**
         * Lenient mode accepts some malformed JSON, such as unquoted names. The adapter is
         * registered for both int and Integer so that primitive and boxed fields alike read empty
         * strings as 0.
         */
        fun createGson(): Gson {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setLenient()
            gsonBuilder
                .registerTypeAdapter(Int::class.javaPrimitiveType, IntegerTypeAdapter())
                .registerTypeAdapter(Int::class.javaObjectType, IntegerTypeAdapter())
            return gsonBuilder.create()
        }
    }

    private object ApiClientHolder {

        val instance = ApiClient()
    }
}
