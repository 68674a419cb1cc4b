/*
 * Wraps a login reply, extending BaseResponse: a nullable MSG, the RTN and ATN strings, and a
 * nested LoginResponse.
 */
package nortetor.app.model.entity

data class LoginParserResult(
    val MSG: String?,
    val RTN: String,
    val ATN: String,
    val RESPONSE: LoginResponse
) : BaseResponse() {
    override fun toString(): String =
        "TrueCallerLoginParser(MSG=$MSG, RTN=$RTN, ATN=$ATN, RESPONSE=$RESPONSE)"
}
