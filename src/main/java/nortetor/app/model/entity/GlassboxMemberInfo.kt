/*
 * Holds a member's profile details as seven non-null text fields, with equality, hashing and copy
 * generated by the data class.
 */
package nortetor.app.model.entity

data class GlassboxMemberInfo(
    val AGE: String,
    val GENDER: String,
    val MEMBERSHIPTYPE: String,
    val MEMBERSINCEDAY: String,
    val PROFILECREATEDBY: String,
    val PROFILEFROM: String,
    val RESIDENTIAL: String
) {
    /**
     * Prints all seven fields under a fixed label instead of the class name.
     */
    override fun toString(): String =
        "TrueCallerGlassbox(AGE=$AGE, GENDER=$GENDER, MEMBERSHIPTYPE=$MEMBERSHIPTYPE, " +
            "MEMBERSINCEDAY=$MEMBERSINCEDAY, PROFILECREATEDBY=$PROFILECREATEDBY, " +
            "PROFILEFROM=$PROFILEFROM, RESIDENTIAL=$RESIDENTIAL)"
}
