package nortetor.app.model.entity

/**
 * Reply of the payment verify call (ApiInterface.verifyRazorPayOrderId); no caller reads more than
 * the BaseResponse fields.
 */
class ApiStatusResponse : BaseResponse()
