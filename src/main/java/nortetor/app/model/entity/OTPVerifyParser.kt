package nortetor.app.model.entity

/**
 * Extends BaseResponse; RESPONSE is non-null, so a missing payload cannot be represented.
 */
data class OTPVerifyParser(
    var RESPONSE: OTPVerifyResponse,
    var RTN: String,
    var ATN: String
) : BaseResponse()
