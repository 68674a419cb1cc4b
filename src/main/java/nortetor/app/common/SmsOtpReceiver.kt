/*
 * Receives SMS Retriever broadcasts and takes the first run of four or more digits from a
 * retrieved message. It stores that code in app preferences under SmsOtp and then tells the
 * optional listener. A timeout broadcast instead sets AppUtils.markOtpTimedoutStatus and calls
 * onOtpTimeout. Other actions and status codes are ignored.
 */
package nortetor.app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import nortetor.app.model.AppPreferences
import java.util.regex.Pattern

/**
-----------------------------------------------------------------------------
Description : SMS Retriever API Class
-----------------------------------------------------------------------------
 **/

class SmsOtpReceiver : BroadcastReceiver() {
    /**
     * Callbacks for the SMS API
     */
    interface SmsOtpListener {
        fun onOtpReceived()
        fun onOtpTimeout()
    }

    /**
     * The caller sets this. While it is null, both outcomes still update the preference or the
     * timeout flag, but no one is notified.
     */
    @JvmField
    var listener: SmsOtpListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras

             val status = extras!![SmsRetriever.EXTRA_STATUS] as Status?
            when (status!!.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    try {
                        // Get SMS message contents
                        val message  = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String?
                        if (message != null) {
                            // For "PIN 12, code 56789" the match is "56789", because "12" is too
                            // short. When there is no match, group() throws, the catch below
                            // swallows the exception and onOtpReceived is not called.
                            val  p = Pattern.compile("[0-9]{4,}")
                            val m = p.matcher(message)
                            m.find()

                           val s = m.group()
                            val regex = Regex("[0-9]+")
                            // Store the OTP only when it is purely numeric
                            if(regex.matches(s)) {
                                AppPreferences.PreferencesProvider.getInstance(context)

                                // The callback carries no value, so this preference is the only
                                // place the receiver leaves the code.
                                AppPreferences.PreferencesProvider.getInstance(context).putPreference(2, s, "SmsOtp")

                            }
                            listener?.onOtpReceived()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                CommonStatusCodes.TIMEOUT -> {
                    AppUtils.markOtpTimedoutStatus = true
                    listener?.onOtpTimeout()
                }
            }
        }
    }
}
