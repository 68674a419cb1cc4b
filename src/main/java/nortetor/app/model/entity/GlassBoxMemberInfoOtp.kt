/*
 * Has the same seven fields as GlassBoxMemberInfoAutoLogin, yet is a distinct type that cannot be
 * used in its place.
 */
package nortetor.app.model.entity

data class GlassBoxMemberInfoOtp(
    var AGE: String,
    var RESIDENTIAL: String,
    var PROFILECREATEDBY: String,
    var MEMBERSINCEDAY: String,
    var PROFILEFROM: String,
    var MEMBERSHIPTYPE: String,
    var GENDER: String
)
