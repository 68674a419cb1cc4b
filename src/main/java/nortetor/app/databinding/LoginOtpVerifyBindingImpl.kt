/*
 * Binds a four-digit OTP entry screen to LoginOtpVerifyViewModel, keeping the four text fields and
 * the view model's otpDigit1 to otpDigit4 observable fields in step in both directions. It also
 * sends clicks on four views to view model actions. Changes are recorded as bits in mDirtyFlags,
 * set by setViewModel(), onFieldChange() or the init block, and requestRebind() leads to
 * executeBindings(), which clears the bits and refreshes only the parts they name. Typed text
 * flows out through the otpNWatcher listeners into the view model, and the resulting field change
 * comes back through onFieldChange() as a dirty bit. Clicks pass through ClickCallback instances
 * to onClick(), which picks the language dialog, back, verify or resend by number.
 */
package nortetor.app.databinding

import android.content.Context
import android.util.SparseIntArray
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.InverseBindingListener
import androidx.databinding.ObservableField
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.databinding.adapters.TextViewBindingAdapter
import nortetor.app.IdRes
import nortetor.app.R
import nortetor.app.StringResourceIds
import nortetor.app.StyleResourceIds
import nortetor.app.common.AppUtils
import nortetor.app.generated.callback.ClickCallback
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiError
import nortetor.app.model.entity.BaseResponse
import nortetor.app.view.LanguageDialogFragment
import nortetor.app.view.PasteDetectEditText
import nortetor.app.view.login.LoginOTPVerifyActivity
import nortetor.app.viewmodel.login.LoginOtpVerifyViewModel
import retrofit2.Call

/**
 * Takes the 20 views found in the layout. Index 0 is the root, 1 to 8 are the tagged views and 9
 * to 19 come from sViewsWithIds.
 */
class LoginOtpVerifyBindingImpl private constructor(view: View, os: Array<Any?>) :
    OtpInputBaseBinding(
        view, os[9] as ConstraintLayout?, os[3] as PasteDetectEditText?,
        os[4] as PasteDetectEditText?, os[5] as PasteDetectEditText?,
        os[6] as PasteDetectEditText?, os[7] as FrameLayout?,
        os[2] as AppCompatImageView?, os[1] as AppCompatImageView?,
        os[8] as RelativeLayout?, os[10] as AppCompatTextView?,
        os[14] as AppCompatTextView?, os[11] as AppCompatTextView?,
        os[12] as LinearLayout?, os[16] as LinearLayout?, os[17] as AppCompatTextView?,
        os[18] as LinearLayout?, os[19] as AppCompatTextView?
    ), ClickCallback.ClickCallbackListener {
    // Dirty bits: 0x1..0x8 the OTP digit fields, 0x10 the view model, 0x20 listener setup
    var mDirtyFlags: Long = -1L
    /**
     * Each ClickCallback carries the number that onClick() switches on, and executeBindings()
     * attaches 4 to headerLayout, 2 to backIcon, 3 to frameLayout and 1 to clearIcon.
     */
    val mClickCallback4: ClickCallback
    val mClickCallback2: ClickCallback
    val mClickCallback3: ClickCallback
    val mClickCallback1: ClickCallback
    /**
     * Inverse binding for etNo1 reads the field's text and writes it into otpDigit1, and with no
     * view model set the typed text goes nowhere. That set() comes back through onFieldChange() as
     * bit 0x8, and the next pass writes the same text back, which TextViewBindingAdapter.setText()
     * skips when it matches the current text, so no loop forms.
     */
    val otp1Watcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            val n: String? = TextViewBindingAdapter.getTextString(etNo1)
            viewModel?.otpDigit1?.set(n)
        }
    }
    /**
     * Works like otp1Watcher, but for etNo2 and otpDigit2, whose change returns as bit 0x4.
     */
    val otp2Watcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            val n: String? = TextViewBindingAdapter.getTextString(etNo2)
            viewModel?.otpDigit2?.set(n)
        }
    }
    /**
     * Works like otp1Watcher, but for etNo3 and otpDigit3, whose change returns as bit 0x2.
     */
    val otp3Watcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            val n: String? = TextViewBindingAdapter.getTextString(etNo3)
            viewModel?.otpDigit3?.set(n)
        }
    }
    /**
     * Works like otp1Watcher, but for etNo4 and otpDigit4, whose change returns as bit 0x1.
     */
    val otp4Watcher: InverseBindingListener = object : InverseBindingListener {
        override fun onChange() {
            val n: String? = TextViewBindingAdapter.getTextString(etNo4)
            viewModel?.otpDigit4?.set(n)
        }
    }

    /**
     * The 20 here must cover every index used in the cast list, 0 to 19.
     */
    constructor(view: View) : this(
        view,
        ViewDataBinding.mapBindings(null, view, 20, null, sViewsWithIds)
    ) {
    }

    /**
     * Each mask is one field's own bit plus 0x10 and 0x20: 49 is 0x31 for otpDigit4, 56 is 0x38
     * for otpDigit1, 50 is 0x32 for otpDigit3 and 52 is 0x34 for otpDigit2. So a new view model or
     * the first pass refreshes all four fields. Typing in etNo2 sets only 0x4, and 0x4 masked with
     * 52 is non-zero while it is zero with 49, 56 and 50, so only otpDigit2 is re-registered and
     * only etNo2 gets setText().
     */
    override fun executeBindings() {
        var viewModelOtp4: ObservableField<String?>? = null
        var otp4 = 0L
        var viewModelOtp1: ObservableField<String?>? = null
        var viewModelOtp3: ObservableField<String?>? = null
        var viewModelOtp2: ObservableField<String?>? = null
        var roomPojo: String? = null
        var roomPojo1: String? = null
        var roomPojo2: String? = null
        var roomPojo3: String? = null
        // The flags are taken and cleared under the lock, so a change that lands during this pass
        // sets a fresh bit and is picked up by the next pass rather than lost.
        synchronized(this) {
            otp4 = mDirtyFlags
            mDirtyFlags = 0
        }
        val viewModel: LoginOtpVerifyViewModel? = this.viewModel
        // 63 covers all six bits, and when none is set nothing is read from the view model.
        if (otp4 and 63L != 0L) {
            if (otp4 and 49L != 0L) {
                // With a null view model the field is null, so updateRegistration() drops any
                // earlier registration for this id, and setText() below gets null for this view.
                viewModelOtp4 = viewModel?.otpDigit4
                // The id passed to updateRegistration() is the localFieldId that onFieldChange()
                // later receives, so id 0 must stay with otpDigit4, 1 with otp3, 2 with otp2 and 3
                // with otp1.
                updateRegistration(0, viewModelOtp4)
                if (viewModelOtp4 != null) {
                    roomPojo3 = viewModelOtp4.get()
                }
            }
            if (otp4 and 56L != 0L) {
                viewModelOtp1 = viewModel?.otpDigit1
                updateRegistration(3, viewModelOtp1)
                if (viewModelOtp1 != null) {
                    roomPojo = viewModelOtp1.get()
                }
            }
            if (otp4 and 50L != 0L) {
                viewModelOtp3 = viewModel?.otpDigit3
                updateRegistration(1, viewModelOtp3)
                if (viewModelOtp3 != null) {
                    roomPojo1 = viewModelOtp3.get()
                }
            }
            if (otp4 and 52L != 0L) {
                viewModelOtp2 = viewModel?.otpDigit2
                updateRegistration(2, viewModelOtp2)
                if (viewModelOtp2 != null) {
                    roomPojo2 = viewModelOtp2.get()
                }
            }
        }
        if (otp4 and 56L != 0L) {
            TextViewBindingAdapter.setText(etNo1, roomPojo)
        }
        // Only the setup bit 0x20 attaches the text listeners and click callbacks, so they are set
        // once and not again when the view model changes. Both the watchers and onClick() read
        // this.viewModel when they fire instead.
        if (otp4 and 32L != 0L) {
            TextViewBindingAdapter.setTextWatcher(etNo1, null, null, null, otp1Watcher)
            TextViewBindingAdapter.setTextWatcher(etNo2, null, null, null, otp2Watcher)
            TextViewBindingAdapter.setTextWatcher(etNo3, null, null, null, otp3Watcher)
            TextViewBindingAdapter.setTextWatcher(etNo4, null, null, null, otp4Watcher)
            this.frameLayout.setOnClickListener(mClickCallback3)
            this.backIcon.setOnClickListener(mClickCallback2)
            this.clearIcon.setOnClickListener(mClickCallback1)
            this.headerLayout.setOnClickListener(mClickCallback4)
        }
        if (otp4 and 52L != 0L) {
            TextViewBindingAdapter.setText(etNo2, roomPojo2)
        }
        if (otp4 and 50L != 0L) {
            TextViewBindingAdapter.setText(etNo3, roomPojo1)
        }
        if (otp4 and 49L != 0L) {
            TextViewBindingAdapter.setText(etNo4, roomPojo3)
        }
    }

    /**
     * Returns true while any bit in mDirtyFlags is set, that is, until executeBindings() has run
     * after the last change.
     */
    override fun hasPendingBindings(): Boolean {
        synchronized(this) { if (mDirtyFlags == 0L) return false }
        return true
    }

    /**
     * localFieldId is the id given to updateRegistration(), and only fieldId 0, the id
     * ObservableField.set() reports, marks the field dirty. Returning true lets the base class
     * schedule a rebind. Ids 0 to 2 go through helper methods, and id 3, otpDigit1, is handled
     * inline with bit 0x8.
     */
    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int): Boolean {
        return when (localFieldId) {
            0 -> onChangeViewModelOtp4(fieldId)
            1 -> onChangeViewModelOtp3(fieldId)
            2 -> onChangeViewModelOtp2(fieldId)
            3 -> {
                if (fieldId == 0) {
                    synchronized(this) {
                        mDirtyFlags = mDirtyFlags or 0x8
                    }
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }

    /**
     * Sets bit 0x10, which is in every field mask, so the next pass re-registers and re-reads all
     * four digit fields of the new view model. notifyChange() tells observers of this binding, and
     * requestRebind() schedules the pass.
     */
    override fun setViewModel(viewModel: LoginOtpVerifyViewModel?) {
        this.viewModel = viewModel
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x10
        }
        notifyChange()
        requestRebind()
    }

    /**
     * Sets bit 0x4 for otpDigit2, which is registered under id 2.
     */
    fun onChangeViewModelOtp2(fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x4
            }
            return true
        }
        return false
    }

    /**
     * Sets bit 0x2 for otpDigit3, which is registered under id 1.
     */
    fun onChangeViewModelOtp3(fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x2
            }
            return true
        }
        return false
    }

    /**
     * Sets bit 0x1 for otpDigit4, which is registered under id 0.
     */
    fun onChangeViewModelOtp4(fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x1
            }
            return true
        }
        return false
    }

    /**
     * viewId is the number given to each ClickCallback, and every branch returns without action
     * when no view model is set.
     */
    override fun onClick(viewId: Int) {
        when (viewId) {
            1 -> {
                val viewModel = this.viewModel ?: return
                // Opens the language picker with the bottom-sheet dialog theme on the activity's
                // fragment manager, tagged ChangeLang, with the activity as both listener and
                // host.
                val loginOTPVerifyActivity: LoginOTPVerifyActivity = viewModel.activity
                val languageDialogFragment = LanguageDialogFragment()
                languageDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, StyleResourceIds.CustomBottomSheetDialogTheme)
                languageDialogFragment.listener = loginOTPVerifyActivity
                languageDialogFragment.hostActivity = loginOTPVerifyActivity
                languageDialogFragment.show(
                    loginOTPVerifyActivity.supportFragmentManager,
                    "ChangeLang"
                )
                return
            }
            2 -> {
                val viewModel2 = this.viewModel ?: return
                // Back closes the hosting activity.
                viewModel2.activity.finish()
                return
            }
            3 -> {
                val viewModel3 = this.viewModel ?: return
                viewModel3.verifyOtp()
                return
            }
            4 -> {
                val viewModel4 = this.viewModel ?: return
                val context: Context = viewModel4.activity
                // With no network the click does nothing, sending no request and showing no
                // message.
                if (AppUtils.AppHelper.isNetworkConnected(context)) {
                    // statusCode is used as the resend limit and resendCount as the number sent so
                    // far. With statusCode 3, clicks at resendCount 0, 1 and 2 send a request and
                    // raise the count to 3, and the fourth click shows the max-OTP toast instead.
                    val maxResendCount = viewModel4.statusCode
                    if (maxResendCount!! > viewModel4.resendCount) {
                        AppPreferences.PreferencesProvider.getInstance(context)
                        val matriId = AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MatriId").toString()
                        // The request carries the default params plus ID, MOBILENO and MCODE, each
                        // read from AppPreferences and converted with toString().
                        val params = AppUtils.AppHelper.getDefaultParams(context)
                        params.put("ID", matriId)
                        AppPreferences.PreferencesProvider.getInstance(context)
                        params.put("MOBILENO", AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MobileNo").toString())
                        AppPreferences.PreferencesProvider.getInstance(context)
                        params.put("MCODE", AppPreferences.PreferencesProvider.getInstance(context).getPreference("", AppUtils.countryCodeKey).toString())
                        // isResendRequest and the response value, an ApiError carrying 3 like the
                        // request code passed to enqueueWithLogging(), are both set before the
                        // call is queued.
                        viewModel4.isResendRequest = true
                        viewModel4.response.value = ApiError(0, null, "", 3, "")
                        val call: Call<BaseResponse>? = viewModel4.apiInterface?.resendLoginOTP(params)
                        if (call != null) {
                            ApiClient.enqueueWithLogging(call, viewModel4, 3, context)
                        }
                        // resendCount rises even when apiInterface gave no call, so every click
                        // that passes the limit check uses up one resend.
                        viewModel4.resendCount++
                    } else {
                        Toast.makeText(
                            context,
                            AppUtils.AppHelper.toSpannedHtml(context.getString(StringResourceIds.max_otp_reached)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return
            }
            else -> return
        }
    }

    /**
     * Maps view ids to slots in the array returned by mapBindings(). A view left out here is
     * missing from that array, so its nullable cast in the constructor gives null.
     */
    companion object {
        @JvmField
        val sViewsWithIds: SparseIntArray = SparseIntArray()

        init {
            // These views have ids but no binding expressions. They get indices 9 to 19 after the
            // tagged views 0 to 8.
            sViewsWithIds.put(IdRes.cnslMainView, 9)
            sViewsWithIds.put(IdRes.tvExistingAccountLbl, 10)
            sViewsWithIds.put(IdRes.tvVerifyLbl, 11)
            sViewsWithIds.put(IdRes.llOTPGrid, 12)
            sViewsWithIds.put(IdRes.tvsubmit, 13)
            sViewsWithIds.put(IdRes.tvResendOTP, 14)
            sViewsWithIds.put(IdRes.ivRightArrow, 15)
            sViewsWithIds.put(R.id.bottomLayout, 16)
            sViewsWithIds.put(R.id.descView, 17)
            sViewsWithIds.put(R.id.resendRequest, 18)
            sViewsWithIds.put(R.id.looksLikeRequest, 19)
        }
    }

    /**
     * Clears the binding tags on the mapped views and marks the root with setRootTag() so the
     * binding can be found from its root view. The click callbacks are created here, before
     * requestRebind(), because executeBindings() hands them to the views.
     */
    init {
        etNo1.tag = null
        etNo2.tag = null
        etNo3.tag = null
        etNo4.tag = null
        this.frameLayout.tag = null
        this.backIcon.tag = null
        this.clearIcon.tag = null
        (os[0] as ConstraintLayout).tag = null
        this.headerLayout.tag = null
        setRootTag(view)
        mClickCallback4 = ClickCallback(this, 4)
        mClickCallback2 = ClickCallback(this, 2)
        mClickCallback3 = ClickCallback(this, 3)
        mClickCallback1 = ClickCallback(this, 1)
        synchronized(this) {
            // Only the setup bit is set at first. Because every mask in executeBindings() includes
            // 0x20, the first pass still reads all four digits and attaches the listeners.
            mDirtyFlags = 32L
        }
        requestRebind()
    }
}
