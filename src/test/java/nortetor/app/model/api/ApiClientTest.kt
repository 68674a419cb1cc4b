package nortetor.app.model.api

import android.os.Looper
import androidx.collection.ArrayMap
import apiserver.ApiServerStandIn
import com.google.firebase.analytics.FirebaseAnalytics
import nortetor.app.model.entity.AutoLoginParser
import nortetor.app.model.entity.BaseResponse
import nortetor.app.model.entity.GetOTPParser
import nortetor.app.model.entity.OTPVerifyParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /** Login OTP, the OTP from the SMS, verify, then auto-login with the tokens verify issued. */
    @Test
    fun signInIssuesTokensThatAutoLoginAccepts() {
        assertEquals(server.address(), ApiClient.getInstance().baseUrl)
        val bad = send(api.getLoginOTP(form("MOBILENO" to "12ab", "MCODE" to "91")), 1, GetOTPParser::class.java) as GetOTPParser
        assertEquals(2, bad.RESPONSECODE)
        assertEquals(3, bad.ERRCODE)

        val otp = send(api.getLoginOTP(form("MOBILENO" to "9876500001", "MCODE" to "91")), 1, GetOTPParser::class.java) as GetOTPParser
        val id = otp.RESPONSE.MATRIID!!
        val code = Regex("[0-9]{4}").find(server.lastSms("9876500001"))!!.value
        val verified = send(api.verifyLoginOTP(form("ID" to id, "OTP" to code)), 2, OTPVerifyParser::class.java) as OTPVerifyParser
        assertEquals(0, verified.ERRCODE)
        assertEquals("success", verified.RESPONSE.MSG)
        val auto = send(api.performAutoLogin(form("ID" to id, "RTN" to verified.RTN, "ATN" to verified.ATN)), 4, AutoLoginParser::class.java) as AutoLoginParser
        assertEquals(1, auto.RESPONSECODE)
        assertEquals(verified.RTN, auto.RTN)
    }

    /** A reply with ERRCODE != 0 still reaches onSuccess, and ApiClient logs an ErrorCode_ event for it. */
    @Test
    fun errCodeRepliesAreLoggedAsErrorEvents() {
        val otp = send(api.getLoginOTP(form("MOBILENO" to "9876500002", "MCODE" to "91")), 1, GetOTPParser::class.java) as GetOTPParser
        val wrong = send(api.verifyLoginOTP(form("ID" to otp.RESPONSE.MATRIID!!, "OTP" to "x")), 2, OTPVerifyParser::class.java) as OTPVerifyParser
        assertEquals(2, wrong.RESPONSECODE)
        assertEquals(4, wrong.ERRCODE)
        val event = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).logged.last()
        assertEquals("ErrorCode_4", event.name)
        assertTrue(event.params.getString("action")!!.endsWith("ApiReqType_2"))
    }

    /** onError codes: "1" when the transport fails, "3" when a reply has no body. */
    @Test
    fun failuresReachTheListenerAsErrorCodes() {
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val unreachable = "http://" + InetAddress.getLoopbackAddress().hostAddress + ":" + closedPort + "/x"
        assertEquals("1", send(api.deepLinkAPI(unreachable), 12))
        assertEquals("3", send(api.sendGpayResponse(form()), 14))
        assertEquals("ErrorCode_null", FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).logged.last().name)
    }
}
