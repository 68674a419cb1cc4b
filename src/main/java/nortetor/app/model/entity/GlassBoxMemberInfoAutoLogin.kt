/*
 * Holds seven mutable, non-null String fields, each required at construction; equality compares
 * all seven.
 */
package nortetor.app.model.entity

data class GlassBoxMemberInfoAutoLogin(
    var AGE: String,
    var RESIDENTIAL: String,
    var PROFILECREATEDBY: String,
    var MEMBERSINCEDAY: String,
    var PROFILEFROM: String,
    var MEMBERSHIPTYPE: String,
    var GENDER: String
)
