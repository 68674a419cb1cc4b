package nortetor.app.model.entity

/**
 * Reply of the payment checkout call (ApiInterface.getRazorPayOrderId); no caller reads more than
 * the BaseResponse fields.
 */
class RazorPayOrderResponse : BaseResponse()
