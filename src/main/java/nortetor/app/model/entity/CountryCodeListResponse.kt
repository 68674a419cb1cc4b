/*
 * Wraps a CountryCodeList as the RESPONSE field of a BaseResponse subclass.
 */
package nortetor.app.model.entity

data class CountryCodeListResponse(var RESPONSE: CountryCodeList)
    : BaseResponse()
