/*
 * Declares the Retrofit endpoints the app calls, and Retrofit generates their implementation from
 * the annotations. Most are form-encoded POSTs that take a map of fields and return a Call of a
 * typed response, which the caller runs, for example through ApiClient.enqueueWithLogging. Paths
 * that start with "/" replace any path in the base address, while "registrationform/v1" resolves
 * relative to it. The @Url methods take an address chosen by the caller on each call.
 */
package nortetor.app.model.api

import androidx.collection.ArrayMap
import nortetor.app.model.entity.ApiStatusResponse
import nortetor.app.model.entity.AutoLoginParser
import nortetor.app.model.entity.BaseResponse
import nortetor.app.model.entity.CountryCodeListResponse
import nortetor.app.model.entity.DeepLinkResponse
import nortetor.app.model.entity.GetOTPParser
import nortetor.app.model.entity.GlassBoxFlagResponse
import nortetor.app.model.entity.LoginParserResult
import nortetor.app.model.entity.OTPVerifyParser
import nortetor.app.model.entity.ProfilePhotoParser
import nortetor.app.model.entity.RazorPayOrderResponse
import nortetor.app.model.entity.TrueCallerFlagResponse
import nortetor.app.model.entity.TrustBadgeUploadParser
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

interface ApiInterface {
    /**
     * getCountryList, getTrueCallerEnabled and getGlassbox all post to registrationform/v1. They
     * differ only in the fields the caller puts in the map and in the class the reply is parsed
     * into.
     */
    @FormUrlEncoded
    @POST("registrationform/v1")
    fun getCountryList(@FieldMap pars: ArrayMap<String, String>?): Call<CountryCodeListResponse>

    @FormUrlEncoded
    @POST("/login/loginapi/v1")
    fun getLoginOTP(@FieldMap pars: ArrayMap<String, String>?): Call<GetOTPParser>

    @FormUrlEncoded
    @POST("/login/resendotp/v1")
    fun resendLoginOTP(@FieldMap pars: ArrayMap<String, String>?): Call<BaseResponse>

    @FormUrlEncoded
    @POST("/login/verifyotp/v1")
    fun verifyLoginOTP(@FieldMap pars: ArrayMap<String, String>?): Call<OTPVerifyParser>

    @FormUrlEncoded
    @POST("/login/switchlanguage/v1")
    fun changeLanguage(@FieldMap pars: ArrayMap<String, String>?): Call<BaseResponse>

    /**
     * The file part carries its own form name and filename inside MultipartBody.Part, and the
     * profile id is sent as a separate part named ID.
     */
    @Multipart
    @POST("/registration/uploadphoto")
    fun uploadFile(@Part file: MultipartBody.Part?, @Part("ID") profileid: RequestBody?): Call<BaseResponse>?

    @FormUrlEncoded
    @POST("/editprofile/setmainpicture/v1")
    fun callMainPhotoAPI(@FieldMap pars: ArrayMap<String, String>?): Call<BaseResponse>?

    @FormUrlEncoded
    @POST("/login/autologin/v1")
    fun performAutoLogin(@FieldMap pars: ArrayMap<String, String>?): Call<AutoLoginParser>
    @FormUrlEncoded
    @POST("registrationform/v1")
    fun getTrueCallerEnabled(@FieldMap pars: ArrayMap<String, String>?): Call<TrueCallerFlagResponse>

    @FormUrlEncoded
    @POST("/login/logintruecall/v1")
    fun performTrueCallerLogin(@FieldMap pars: ArrayMap<String, String>?): Call<LoginParserResult>

    @Multipart
    @POST
    fun uploadProfileImageFile(
        @Url url: String, @PartMap data: Map<String, @JvmSuppressWildcards RequestBody>?,
        @Part file: MultipartBody.Part?
    ): Call<ProfilePhotoParser>?
    @Multipart
    @POST
    fun uploadImageFile(
        @Url url: String, @PartMap data: Map<String, @JvmSuppressWildcards RequestBody>?,
        @Part file: MultipartBody.Part?
    ): Call<BaseResponse>?

    @Multipart
    @POST
    fun uploadTrustBadgeFile(
        @Url url: String, @PartMap data: Map<String, @JvmSuppressWildcards RequestBody>?,
        @Part file: MultipartBody.Part?
    ): Call<TrustBadgeUploadParser>?
    @Multipart
    @POST
    fun uploadMultiTrustBadgeFile(
        @Url url: String, @PartMap data: Map<String, @JvmSuppressWildcards RequestBody>?,
        @Part file: MultipartBody.Part?, @Part file2: MultipartBody.Part?
    ): Call<TrustBadgeUploadParser>?

    @FormUrlEncoded
    @POST("/login/logout/v1")
    fun performLogout(@FieldMap pars: ArrayMap<String, String>?): Call<BaseResponse>

    @GET()
    fun deepLinkAPI(@Url url:String):Call<DeepLinkResponse>

    @FormUrlEncoded
    @POST("registrationform/v1")
    fun getGlassbox(@FieldMap pars: ArrayMap<String, String>?): Call<GlassBoxFlagResponse>
    @FormUrlEncoded
    @POST("/payment/nbpaymentcheckout")
    fun getRazorPayOrderId(@FieldMap pars: ArrayMap<String, String>?): Call<RazorPayOrderResponse>
    @FormUrlEncoded
    @POST("/payment/nbpaymentprocess")
    fun verifyRazorPayOrderId(@FieldMap pars: ArrayMap<String, String>?): Call<ApiStatusResponse>
    @FormUrlEncoded
    @POST("/payment/phonepaycallback")
    fun sendGpayResponse(@FieldMap pars: ArrayMap<String, String>): Call<Any>
}
