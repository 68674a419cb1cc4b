package nortetor.app.model.entity

/**
 * Extends BaseResponse; wraps a single non-null TrueFlagEnabled under RESPONSE.
 */
data class TrueCallerFlagResponse(
    var RESPONSE: TrueFlagEnabled
) : BaseResponse()
