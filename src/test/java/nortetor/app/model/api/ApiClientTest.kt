package nortetor.app.model.api

import android.os.Looper
import androidx.collection.ArrayMap
import apiserver.ApiServerStandIn
import nortetor.app.model.entity.AutoLoginParser
import nortetor.app.model.entity.BaseResponse
import nortetor.app.model.entity.GetOTPParser
import nortetor.app.model.entity.OTPVerifyParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Response
import java.net.InetAddress
import java.net.ServerSocket

/** The request/response rules of the sign-in jobs, through ApiClient against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = ApiServerStandIn.shared()
    private val api = ApiClient.getInstance().getRetrofit()!!.create(ApiInterface::class.java)

    /** Sends through ApiClient; returns the parsed reply on onSuccess, or onError's code. */
    private fun <T> send(call: Call<T>, type: Int, cls: Class<*> = BaseResponse::class.java): Any? {
        var result: Any? = null
        ApiClient.enqueueWithLogging(call, object : ApiResponseListener {
            override fun onSuccess(code: Int, response: Response<*>, apiurl: String) {
                result = ApiClient.parseBody(response, cls)
            }

            override fun onError(code: Int, error: String, apiurl: String) {
                result = error
            }
        }, type, RuntimeEnvironment.getApplication())
        for (i in 0 until 2000) {
            if (result != null) break
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result
    }

    private fun form(vararg kv: Pair<String, String>) = ArrayMap<String, String>().apply {
        put("APPTYPE", "116")
        kv.forEach { put(it.first, it.second) }
    }

    /** Logs in a new number with the OTP the stand-in "sent" by SMS; returns the verify reply. */
    private fun signIn(mobile: String): OTPVerifyParser {
        val otp = send(api.getLoginOTP(form("MOBILENO" to mobile, "MCODE" to "91")), 1, GetOTPParser::class.java) as GetOTPParser
        assertEquals(1, otp.RESPONSECODE)
        val code = Regex("[0-9]{4}").find(server.lastSms(mobile))!!.value
        return send(api.verifyLoginOTP(form("ID" to otp.RESPONSE.MATRIID!!, "OTP" to code)), 2, OTPVerifyParser::class.java) as OTPVerifyParser
    }

    @Test
    fun signInIssuesTokensThatAutoLoginAccepts() {
        assertEquals(server.address(), ApiClient.getInstance().baseUrl)
        val bad = send(api.getLoginOTP(form("MOBILENO" to "12ab", "MCODE" to "91")), 1, GetOTPParser::class.java) as GetOTPParser
        assertEquals(2, bad.RESPONSECODE)
        assertEquals(3, bad.ERRCODE)

        val verified = signIn("9876500001")
        assertEquals(0, verified.ERRCODE)
        assertEquals("success", verified.RESPONSE.MSG)
        val id = server.member("9876500001").matriId
        val auto = send(api.performAutoLogin(form("ID" to id, "RTN" to verified.RTN, "ATN" to verified.ATN)), 4, AutoLoginParser::class.java) as AutoLoginParser
        assertEquals(1, auto.RESPONSECODE)
        assertEquals(verified.RTN, auto.RTN)
    }

    @Test
    fun wrongOtpAndResendLimitAnswerErrorCodes() {
        val otp = send(api.getLoginOTP(form("MOBILENO" to "9876500002", "MCODE" to "91")), 1, GetOTPParser::class.java) as GetOTPParser
        val id = otp.RESPONSE.MATRIID!!
        val wrong = send(api.verifyLoginOTP(form("ID" to id, "OTP" to "x")), 2, OTPVerifyParser::class.java) as OTPVerifyParser
        assertEquals(2, wrong.RESPONSECODE)
        assertEquals(4, wrong.ERRCODE)
        val resend = { send(api.resendLoginOTP(form("ID" to id, "MOBILENO" to "9876500002")), 3) as BaseResponse }
        repeat(otp.RESPONSE.OTPLIMIT!!.toInt()) { assertEquals(0, resend().ERRCODE) }
        assertEquals(5, resend().ERRCODE)
    }

    /** ERRCODE 61 on a stale ATN; the RTN alone (SplashViewModel.getNewRTN) gets a new pair, and the old RTN is spent. */
    @Test
    fun staleAtnIsRenewedWithTheRtnAlone() {
        val verified = signIn("9876500003")
        val id = server.member("9876500003").matriId
        val stale = send(api.performAutoLogin(form("ID" to id, "RTN" to verified.RTN, "ATN" to "old")), 4, AutoLoginParser::class.java) as AutoLoginParser
        assertEquals(61, stale.ERRCODE)
        val renewed = send(api.performAutoLogin(form("ID" to id, "RTN" to verified.RTN, "ATN" to "")), 4, AutoLoginParser::class.java) as AutoLoginParser
        assertEquals(0, renewed.ERRCODE)
        assertNotEquals(verified.RTN, renewed.RTN)
        val spent = send(api.performAutoLogin(form("ID" to id, "RTN" to verified.RTN, "ATN" to renewed.ATN)), 4, AutoLoginParser::class.java) as AutoLoginParser
        assertEquals(2, spent.ERRCODE)
    }

    /** onError codes: "1" when the transport fails, "3" when a reply has no body. */
    @Test
    fun failuresReachTheListenerAsErrorCodes() {
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val unreachable = "http://" + InetAddress.getLoopbackAddress().hostAddress + ":" + closedPort + "/x"
        assertEquals("1", send(api.deepLinkAPI(unreachable), 12))
        assertEquals("3", send(api.sendGpayResponse(form()), 14))
    }
}
