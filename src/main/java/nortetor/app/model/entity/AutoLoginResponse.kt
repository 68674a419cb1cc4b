/*
 * Holds auto-login reply fields as mutable properties; only MSG is nullable, so every other field,
 * including the nested GLASSBOXEMEMBERINFO and MSGERR objects, needs a non-null value when
 * constructed.
 */
package nortetor.app.model.entity

data class AutoLoginResponse(
        var MSG: String?,
        var WEBVIEWURL: String,
        var MAXPHOTOADD: String,
        var COOKIERESET: String,
        var WEBVIEWNOTIFICATION: String,
        var GLASSBOXENABLE: String,
        var GLASSBOXEMEMBERINFO: GlassBoxMemberInfoAutoLogin,
        var CONTACTWTNUMBER: String,
        var CALLINGNUMBER: String,
        var PROFILEDEACTIVATESTATUS: String,
        var MSGERR: ProfileDeactivate
)
