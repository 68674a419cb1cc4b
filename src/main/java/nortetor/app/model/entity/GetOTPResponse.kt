/*
 * Mutable record of string fields plus a ProfileDeactivate value; only MATRIID, OTPLIMIT and
 * GLASSBOXENABLE may be null.
 */
package nortetor.app.model.entity

data class GetOTPResponse (
    var MATRIID: String?,
    var WEBVIEWURL: String,
    var LOGINFLAG: String,
    var MSG: String,
    var MAXPHOTOADD: String,
    var OTPLIMIT: String?,
    var GLASSBOXENABLE: String?,
    var CONTACTWTNUMBER: String,
    var CALLINGNUMBER: String,
    var PROFILEDEACTIVATESTATUS: String,
    var MSGERR: ProfileDeactivate
)
