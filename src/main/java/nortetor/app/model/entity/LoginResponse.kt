/*
 * Carries the body of a login reply, nesting a GlassboxMemberInfo and a ProfileDeactivate. Only
 * MATRIID may be null, and MCODE is the one Int; every other field is a non-null string.
 */
package nortetor.app.model.entity

data class LoginResponse(
    val COOKIERESET: String,
    val GLASSBOXEMEMBERINFO: GlassboxMemberInfo,
    val GLASSBOXENABLE: String,
    val GLASSBOXFLAG: String,
    val MATRIID: String?,
    val MAXPHOTOADD: String,
    val MCODE: Int,
    val MOBILENO: String,
    val MSG: String,
    val OTPLIMIT: String,
    val WEBVIEWURL: String,
    val LOGINFLAG: String,
    val PROFILEDEACTIVATESTATUS: String,
    val MSGERR: ProfileDeactivate,
    val CONTACTWTNUMBER: String,
    val CALLINGNUMBER: String
) {
    /**
     * Lists all sixteen fields under a fixed label; the nested GlassboxMemberInfo and MSGERR
     * render through their own toString, so they appear inline.
     */
    override fun toString(): String =
        "TrueCallerResponse(COOKIERESET=$COOKIERESET, GLASSBOXEMEMBERINFO=$GLASSBOXEMEMBERINFO, " +
            "GLASSBOXENABLE=$GLASSBOXENABLE, GLASSBOXFLAG=$GLASSBOXFLAG, MATRIID=$MATRIID, " +
            "MAXPHOTOADD=$MAXPHOTOADD, MCODE=$MCODE, MOBILENO=$MOBILENO, MSG=$MSG, " +
            "OTPLIMIT=$OTPLIMIT, WEBVIEWURL=$WEBVIEWURL, LOGINFLAG=$LOGINFLAG, " +
            "PROFILEDEACTIVATESTATUS=$PROFILEDEACTIVATESTATUS, MSGERR=$MSGERR, " +
            "CONTACTWTNUMBER=$CONTACTWTNUMBER, CALLINGNUMBER=$CALLINGNUMBER)"
}
