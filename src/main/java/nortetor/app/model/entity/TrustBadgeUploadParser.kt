/*
 * Keeps MESSAGETEXT plus three integer codes that start at 0 and are left out of data-class
 * equality.
 */
package nortetor.app.model.entity

data class TrustBadgeUploadParser(
        var MESSAGETEXT: String
) : BaseResponse() {
    var EKYCSTATUS = 0
    var ERRCODEB = 0
    var ERRCODEF = 0
}
