package nortetor.app.model.api

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Hands String and untyped (Any) response bodies over as their text, for ApiClient.parseBody to
 * read; every other type is left to the Gson converter.
 */
class ResponseConverterFactory : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        return if (type == String::class.java || type == Any::class.java) {
            Converter<ResponseBody, String> { body -> body.string() }
        } else null
    }
}
