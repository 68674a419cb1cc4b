/*
 * Gson adapter for integers that reads empty and "null" strings as 0 and writes Int values
 * unchanged. ApiClient.createGson registers it for both int and Integer, so every integer field in
 * a parsed response goes through deserialize.
 */
package nortetor.app.model.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class IntegerTypeAdapter : JsonDeserializer<Int>, JsonSerializer<Int> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Int? {
        // If asString throws, as it does for a JSON object, the exception is ignored and asInt is
        // tried next.
        try {
            // empty and "null" strings are read as 0
            if (json.asString == "" || json.asString == "null") {
                return 0
            }
        } catch (ignore: Exception) {
        }

        // A string primitive is parsed here, so "42" gives 42. "4x" throws NumberFormatException,
        // which is rewrapped as JsonParseException, and other exception types from asInt pass
        // through unwrapped.
        try {
            return json.asInt
        } catch (e: NumberFormatException) {
            throw JsonParseException(e)
        }

    }

    override fun serialize(src: Int?, typeOfSrc: Type, context: JsonSerializationContext): JsonPrimitive {
        return JsonPrimitive(src)
    }
}
