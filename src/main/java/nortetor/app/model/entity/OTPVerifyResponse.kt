/*
 * Mutable payload of an OTP verify reply, in which only MSG may be null and the nested member info
 * is required.
 */
package nortetor.app.model.entity

data class OTPVerifyResponse(
    var MSG: String?,
    var WEBVIEWURL: String,
    var MAXPHOTOADD: String,
    var COOKIERESET: String,
    var GLASSBOXEMEMBERINFO: GlassboxMemberInfo
)
