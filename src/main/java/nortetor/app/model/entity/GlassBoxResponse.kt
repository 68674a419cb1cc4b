/*
 * Holds a read-only integer flag and three nullable strings that callers must null-check.
 */
package nortetor.app.model.entity

data class GlassBoxResponse(
    val GLASSBOXFLAG: Int,
    val REPORTURL: String?,
    val APPID: String?,
    val CUID: String?
)
