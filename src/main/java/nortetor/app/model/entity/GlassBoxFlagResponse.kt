/*
 * Pairs a GlassBoxResponse payload with two read-only integer codes, ERRCODE and RESPONSECODE.
 */
package nortetor.app.model.entity

data class GlassBoxFlagResponse(
    val ERRCODE: Int,
    val RESPONSE: GlassBoxResponse,
    val RESPONSECODE: Int
)
