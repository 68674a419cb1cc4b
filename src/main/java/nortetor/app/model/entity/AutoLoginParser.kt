/*
 * Pairs the auto-login RESPONSE payload with RTN and ATN strings, extending BaseResponse.
 */
package nortetor.app.model.entity

data class AutoLoginParser(
        var RESPONSE: AutoLoginResponse,
        var RTN: String,
        var ATN: String
) : BaseResponse()
