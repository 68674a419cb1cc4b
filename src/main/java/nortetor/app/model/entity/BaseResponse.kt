package nortetor.app.model.entity

/**
 * The fields every reply carries beside its payload: ERRCODE (0 when no error), RESPONSECODE
 * (1 success, 2 failure) and the server's MESSAGE.
 */
open class BaseResponse {
    var ERRCODE: Int = 0
    var RESPONSECODE: Int = 0
    var MESSAGE: String? = null
}
