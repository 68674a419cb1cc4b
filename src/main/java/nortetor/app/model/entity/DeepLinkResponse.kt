/*
 * Immutable record holding two integer codes around a RESPONSE value.
 */
package nortetor.app.model.entity

data class DeepLinkResponse(
    val ERRCODE: Int,
    val RESPONSE: RESPONSE,
    val RESPONSECODE: Int
)
