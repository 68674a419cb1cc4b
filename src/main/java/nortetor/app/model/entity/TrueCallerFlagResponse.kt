package nortetor.app.model.entity

/**
 * Extends ParserBase; wraps a single non-null FlagResponseBody under RESPONSE.
 */
data class TrueCallerFlagResponse(
    var RESPONSE: FlagResponseBody
) : ParserBase()
