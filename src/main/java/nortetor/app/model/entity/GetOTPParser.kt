/*
 * Wraps a GetOTPResponse as the RESPONSE field of a BaseResponse subclass.
 */
package nortetor.app.model.entity

data class GetOTPParser(
    var RESPONSE: GetOTPResponse
):BaseResponse()
