package nortetor.app.model.entity

/**
 * Extends BaseResponse; photo ID, URL and path are all non-null strings.
 */
data class ProfilePhotoParser(
    var PHOTOID: String,
    var PHOTOURL: String,
    var PATH: String
): BaseResponse()
