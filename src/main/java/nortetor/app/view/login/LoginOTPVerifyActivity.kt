/*
 * Runs the four-digit OTP entry screen: it builds the view model, observes its responses through
 * OtpResponseHandler, and wires the digit fields so typing moves focus forward, Delete on an empty
 * field moves back and a paste fills them all. An SMS Retriever receiver can supply the code, and
 * a flag lets onDestroy unregister it only when registration succeeded. After 30 seconds a delayed
 * task reveals either the looks-like-request view or the resend view, chosen by the OTPLimit value
 * held in the view model's statusCode.
 */
package nortetor.app.view.login

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.google.android.gms.auth.api.phone.SmsRetriever

import nortetor.app.R
import nortetor.app.common.AppContextWrapper
import nortetor.app.common.AppUtils
import nortetor.app.common.AppUtils.AppHelper
import nortetor.app.common.SmsOtpReceiver
import nortetor.app.databinding.OtpInputBaseBinding
import nortetor.app.view.LanguageDialogFragment
import nortetor.app.view.PasteDetectEditText
import nortetor.app.viewmodel.login.LoginOtpVerifyViewModel

class LoginOTPVerifyActivity : AppCompatActivity(), PasteDetectEditText.PasteListener,
    LanguageDialogFragment.LanguageSelectionListener {

    lateinit var mViewModel: LoginOtpVerifyViewModel

    lateinit var mProgressDialog: ProgressDialog
    lateinit var mBinding: OtpInputBaseBinding
    var smsReadEnabled: Boolean = false
    var resendEnabled: Boolean = false
    /**
     * Set only after registerReceiver succeeds; unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, so onDestroy checks this first.
     */
    private var receiverRegistered: Boolean = false


    /**
     * Wraps the incoming context in AppContextWrapper before the activity uses it. Any exception,
     * including a null base hitting the !!, is swallowed, and in that case super.attachBaseContext
     * is not reached.
     */
    public override fun attachBaseContext(base: Context?) {
        try {
            when (AppHelper.getAppLanguage(base!!)) {
                "tm" -> {
                }
                "tl" -> {
                }
                "mt" -> {
                }
            }
            super.attachBaseContext(AppContextWrapper(base))
        } catch (e: Exception) {
        }
    }

    /**
     * Restarts the screen in the new language by launching a fresh instance of the given
     * activity's class with its extras copied, so MobileNo and OTPLimit survive, then finishes
     * this activity.
     */
    override fun onLanguageSelected(activity: Activity) {
        val intent: Intent = Intent(this, activity.javaClass)
        if (activity.intent != null && activity.intent.extras != null) {
            intent.putExtras(activity.intent.extras!!)
        }
        startActivity(intent)
        finish()
        Log.d("LanguageChanged", "true")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_login_otp_verify)
        mViewModel = LoginOtpVerifyViewModel(this)
        mBinding.viewModel = mViewModel

        // Each value posted to response is cast to ApiError and handed to OtpResponseHandler,
        // which reaches back into this activity's dialog, view model and navigation.
        mViewModel.response.observe(this, ObserverAdapter(OtpResponseHandler(this)))

        // The user cannot dismiss the dialog; OtpResponseHandler shows it for a submitted request
        // and dismisses it when the verify result arrives.
        mProgressDialog = ProgressDialog(this)
        mProgressDialog.setMessage(getString(R.string.loading))
        mProgressDialog.setCanceledOnTouchOutside(false)
        mProgressDialog.setCancelable(false)

        mBinding.subtitleView.text =
            AppHelper.toSpannedHtml(getString(R.string.resend_otp))

        var intent: Intent? = getIntent()
        // A missing OTPLimit extra gives 2, which makes the 30-second task show resendRequest;
        // only 1 shows looksLikeRequest instead.
        mViewModel.statusCode = intent?.getIntExtra("OTPLimit", 2)
        intent= getIntent()
        val mobileNo: String? = intent?.getStringExtra("MobileNo")

        mBinding.actionView.text = AppHelper.toSpannedHtml(getString(R.string.verification_sent_to, mobileNo))

        // Below API 23 no SMS receiver is registered, so the code must be typed or pasted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerSmsReceiver()
        }

        // Every field gets its own watcher and key listener and shares this activity as paste
        // listener; the watchers fill digit2 to digit4, which the key listeners read.
        mBinding.etNo1.addTextChangedListener(DigitTextWatcher(mBinding.etNo1))
        mBinding.etNo2.addTextChangedListener(DigitTextWatcher(mBinding.etNo2))
        mBinding.etNo3.addTextChangedListener(DigitTextWatcher(mBinding.etNo3))
        mBinding.etNo4.addTextChangedListener(DigitTextWatcher(mBinding.etNo4))

        mBinding.etNo1.setPasteListener(this)
        mBinding.etNo2.setPasteListener(this)
        mBinding.etNo3.setPasteListener(this)
        mBinding.etNo4.setPasteListener(this)

        mBinding.etNo1.setOnKeyListener(DigitKeyListener())
        mBinding.etNo2.setOnKeyListener(DigitKeyListener())
        mBinding.etNo3.setOnKeyListener(DigitKeyListener())
        mBinding.etNo4.setOnKeyListener(DigitKeyListener())
        mBinding.etNo4.setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                    v: TextView?,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {
                    // Returning true marks Done as handled, so the editor skips its default
                    // action; other actions are left to the system.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        return true
                    }
                    return false
                }
            })


        // Show the resend options after 30 seconds
        Handler().postDelayed(
            {
                // statusCode is read when the timer fires, not when it is posted, so a change made
                // by the view model in the meantime decides which view appears.
                if (mViewModel.statusCode == 1) {
                    mBinding.looksLikeRequest.setVisibility(View.VISIBLE)
                    mBinding.resendRequest.setVisibility(View.GONE)
                    mBinding.descView.setVisibility(View.GONE)
                } else {
                    mBinding.looksLikeRequest.setVisibility(View.GONE)
                    mBinding.resendRequest.setVisibility(View.VISIBLE)
                    mBinding.descView.setVisibility(View.GONE)
                }
            }, 30000
        )
        mBinding.etNo1.requestFocus()
        // Under the tm language the icon shows the English option and the title is hidden; every
        // other language shows the Tamil icon and the title.
        if (AppUtils.AppHelper.getAppLanguage(this) == "tm") {
            mBinding.clearIcon.setImageResource(R.drawable.ic_english)
            mBinding.titleView.setVisibility(View.GONE)
        } else {
            mBinding.clearIcon.setImageResource(R.drawable.ic_tamil)
            mBinding.titleView.setVisibility(View.VISIBLE)
        }

        mBinding.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(KeyboardLayoutListener(this))
    }

    /**
     * One receiver instance shared by registerSmsReceiver and onDestroy, so the object
     * unregistered is the one that was registered.
     */
    private val smsReceiver = SmsOtpReceiver()
    /**
     * Registers smsReceiver for SMS_RETRIEVED_ACTION, marks it registered, starts the retriever
     * and then sets OtpVerifyCallback as its listener. Any failure is swallowed; if
     * registerReceiver throws, receiverRegistered stays false and onDestroy skips unregistering.
     */
    fun registerSmsReceiver() {
        val receiver = smsReceiver
        try {

            val intentFilter = IntentFilter()
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
            // The SMS Retriever broadcast comes from Play services, so from API 33 the receiver
            // must be registered as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(receiver, intentFilter)
            }
            receiverRegistered = true

            val client = SmsRetriever.getClient(this)
            client.startSmsRetriever()
            receiver.listener = OtpVerifyCallback(this)
        } catch (ex: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val receiver = smsReceiver
        if (receiver != null && receiverRegistered) {
            unregisterReceiver(receiver)
            receiverRegistered = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Restart the SMS retriever once when requested
        if (AppUtils.unusedFlag) {
            AppUtils.unusedFlag = false
            try {
                // This is a new SmsOtpReceiver, separate from smsReceiver and not tracked by
                // receiverRegistered; no listener is set on it here.
                val receiver: BroadcastReceiver = SmsOtpReceiver()
                val intentFilter = IntentFilter()
                intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
                // From API 33 the receiver is registered with the exported flag in place of the plain
                // registerReceiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED)
                } else {
                    registerReceiver(receiver, intentFilter)
                }
                val client = SmsRetriever.getClient(this)
                client.startSmsRetriever()
            } catch (e: Exception) {
            }
        }
    }


    /**
     * On Delete in an empty field, moves focus to the previous field with the cursor at its end.
     * Emptiness comes from the cached digit2 to digit4 text as of each field's last change; etNo1
     * has no case since nothing precedes it. Returning false lets the field still handle the key.
     */
    inner class DigitKeyListener : View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event != null && event.action == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_DEL
            ) {
                when (v?.id) {
                    R.id.etNo2 -> {
                        if (digit2.trim().toString() == "") {
                            mBinding.etNo1.requestFocus()
                            mBinding.etNo1.setSelection(mBinding.etNo1.text!!.length)
                        }
                    }

                    R.id.etNo3 -> {
                        if (digit3.trim().toString() == "") {
                            mBinding.etNo2.requestFocus()
                            mBinding.etNo2.setSelection(mBinding.etNo2.text!!.length)
                        }
                    }

                    R.id.etNo4 -> {
                        if (digit4.trim().toString() == "") {
                            mBinding.etNo3.requestFocus()
                            mBinding.etNo3.setSelection(mBinding.etNo3.text!!.length)
                        }
                    }
                }
            }
            return false
        }
    }


    /**
     * After each change it moves focus forward when the new text is not blank, caches the text for
     * the key listener, and colours the frame by whether all four fields are filled.
     */
    inner class DigitTextWatcher(editText: PasteDetectEditText) : TextWatcher {
        private val editText: EditText = editText

        override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            Log.d("Textchange", "Before")
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Whitespace-only input counts as empty and does not move focus; etNo4 is the last
            // field, so it never moves focus.
            if (s.trim().length > 0) {
                when (editText.id) {
                    R.id.etNo1 -> {
                        mBinding.etNo2.requestFocus()
                    }

                    R.id.etNo2 -> {
                        mBinding.etNo3.requestFocus()
                    }

                    R.id.etNo3 -> {
                        mBinding.etNo4.requestFocus()
                    }
                }
            }
            when (editText.id) {
                R.id.etNo1 -> {
                    val digit1: String? = s.toString()
                }

                R.id.etNo2 -> {
                    digit2 = s.toString()
                }

                R.id.etNo3 -> {
                    digit3 = s.toString()
                }

                R.id.etNo4 -> {
                    digit4 = s.toString()
                }
            }
            // Example: fields 1, 2, empty, 4 give the grey border; once the third gets a digit,
            // all four are non-blank and the border becomes sandal.
            if (mBinding.etNo1.getText().toString().trim().toString() != "" &&
                mBinding.etNo2.getText().toString().trim().toString() != "" &&
                mBinding.etNo3.getText().toString().trim().toString() != "" &&
                mBinding.etNo4.getText().toString().trim().toString() != ""
            ) {
                mBinding.frameLayout.setBackgroundResource(R.drawable.sandal_btn_border)
            } else {
                mBinding.frameLayout.setBackgroundResource(R.drawable.grey_btn_border)
            }
        }

        override fun afterTextChanged(s: Editable?) {
            Log.d("Textchange", "After")
        }
    }

    /**
     * Fills the fields from pasted text of exactly four characters. Spaces are stripped after that
     * check, and non-numeric text makes toInt throw, which is swallowed so nothing is filled.
     * Example: 1234 puts one digit in each field, while 12 3 becomes 123 and fills only the first
     * three. Each setText fires DigitTextWatcher, moving focus on.
     */
    override fun fillOtpDigits(text: String?) {
        if (text != null && text.length == 4) {
            try {
                val code = text.replace(" ", "")
                code.toInt()
                if (code.length > 0) {
                    mBinding.etNo1.setText(code.substring(0, 1))
                }
                if (code.length > 1) {
                    mBinding.etNo2.setText(code.substring(1, 2))
                }
                if (code.length > 2) {
                    mBinding.etNo3.setText(code.substring(2, 3))
                }
                if (code.length > 3) {
                    mBinding.etNo4.setText(code.substring(3))
                }
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Cached text of fields two to four, written by DigitTextWatcher and read by DigitKeyListener;
     * empty until the first change.
     */
    private var digit2 = ""
    private var digit3 = ""
    private var digit4 = ""
}
