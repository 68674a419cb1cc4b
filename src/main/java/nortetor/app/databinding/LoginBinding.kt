/*
 * Binds the login form to a LoginViewModel. The view model's mobileNumber is shown in and written
 * back from inputEdit, and its countryCode is shown in and written back from emailInput. Two click
 * ids send a submit tap to requestOtp and a rightIcon tap to a language dialog. Dirty bits record
 * what must be refreshed: 0x1 means countryCode changed, 0x2 means mobileNumber changed, 0x4 means
 * a new view model, and 0x8 means the first pass. onFieldChange sets these bits when an observable
 * changes, and executeBindings re-reads only the values those bits cover.
 */
package nortetor.app.databinding

import android.util.SparseIntArray
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.InverseBindingListener
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import nortetor.app.R
import nortetor.app.generated.callback.ClickCallback
import nortetor.app.view.LanguageDialogFragment
import nortetor.app.viewmodel.login.LoginViewModel

class LoginBinding : LoginFormBaseBinding, ClickCallback.ClickCallbackListener {

    // Writes edits of the mobile number field back to the view model
    @JvmField
    val mobileNumberTextAttrChanged = object : InverseBindingListener {
        override fun onChange() {
            // Reads the current text of inputEdit and pushes it into the view model's mobileNumber.
            // A missing view model or field drops the edit.
            val mobileNumber = TextViewBindingAdapter.getTextString(inputEdit)
            val viewModel = this@LoginBinding.viewModel

            if (viewModel != null) {
                val mobileNumberJavaLangString = viewModel.mobileNumber

                if (mobileNumberJavaLangString != null) {
                    mobileNumberJavaLangString.set(mobileNumber)
                }
            }
        }
    }

    // Writes edits of the country code field back to the view model
    @JvmField
    val countryCodeTextAttrChanged = object : InverseBindingListener {
        override fun onChange() {
            // The country code is two-way bound through emailInput, the same view that shows it in
            // executeBindings.
            val countryCode = TextViewBindingAdapter.getTextString(emailInput)
            val viewModel = this@LoginBinding.viewModel

            if (viewModel != null) {
                val countryCodeJavaLangString = viewModel.countryCode

                if (countryCodeJavaLangString != null) {
                    countryCodeJavaLangString.set(countryCode)
                }
            }
        }
    }

    /**
     * Starts at -1, but the constructor replaces it with 0x8. The first pass therefore attaches
     * the watchers and listeners and, because 0x8 is in both value masks, also loads both texts.
     */
    @JvmField
    var mDirtyFlags: Long = -1
    @JvmField
    val onCountryClickListener: ClickCallback
    @JvmField
    val onSubmitClickListener: ClickCallback

    /**
     * mapBindings builds 19 slots, filling slots 5 to 18 from the view ids in sViewsWithIds. Slot
     * 0 holds a ConstraintLayout that is kept only in the array.
     */
    constructor(root: View) : this(root, ViewDataBinding.mapBindings(null, root, 19, null, sViewsWithIds))

    private constructor(
        root: View,
        bindings: Array<Any?>
    ) : super(root, bindings[12] as RecyclerView, bindings[8] as TextView, bindings[7] as RelativeLayout, bindings[9] as ImageView, bindings[2] as AppCompatEditText, bindings[3] as FrameLayout, bindings[16] as AppCompatImageView, bindings[1] as AppCompatImageView, bindings[11] as CardView, bindings[15] as TextView, bindings[10] as AppCompatTextView, bindings[5] as AppCompatTextView, bindings[13] as AppCompatTextView, bindings[4] as AppCompatEditText) {
        this.inputEdit.setTag(null)
        this.contentFrame.setTag(null)
        this.rightIcon.setTag(null)
        (bindings[0] as ConstraintLayout).setTag(null)
        this.emailInput.setTag(null)
        setRootTag(root)
        // contentFrame taps reach onClick as id 2, and rightIcon taps as id 1.
        this.onCountryClickListener = ClickCallback(this, 1)
        this.onSubmitClickListener = ClickCallback(this, 2)
        synchronized(this) {
            mDirtyFlags = 0x8L
        }
        requestRebind()
    }

    public override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            if (mDirtyFlags != 0L) {
                return true
            }
        }
        return false
    }

    /**
     * localFieldId is the slot passed to updateRegistration in executeBindings: 0 for countryCode
     * and 1 for mobileNumber. fieldId 0 is the library's id for a change of the whole value, and
     * returning true makes the base class schedule a rebind.
     */
    public override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        when (localFieldId) {
            0 -> return onChangeCountryCode(fieldId)
            1 -> {
                if (fieldId == 0) {
                    synchronized(this) {
                        mDirtyFlags = mDirtyFlags or 0x2L
                    }
                    return true
                }
                return false
            }
        }
        return false
    }

    /**
     * Sets bit 0x1, which only the country-code mask 0xd covers. The next pass therefore refreshes
     * emailInput and leaves inputEdit alone.
     */
    fun onChangeCountryCode(fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x1L
            }
            return true
        }
        return false
    }

    /**
     * Bit 0x4 is in both masks 0xd and 0xe, so a new view model re-registers and reloads both
     * fields. A null view model clears both texts.
     */
    override fun setViewModel(viewModel: LoginViewModel?) {
        this.viewModel = viewModel
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x4L
        }
        notifyChange()
        super.requestRebind()
    }

    override fun onClick(sourceId: Int) {
        when (sourceId) {
            2 -> {
                val loginViewModel = viewModel
                if (loginViewModel != null) {
                    // Submit does nothing while no view model is set.
                    loginViewModel.requestOtp()
                }
            }
            1 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    val activity = viewModel.activity
                    // The activity serves as both the listener and the host. The dialog is shown
                    // under the tag ChangeLang in normal style with the bottom-sheet theme.
                    val languageDialogFragment = LanguageDialogFragment()
                    languageDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
                    languageDialogFragment.listener = activity
                    languageDialogFragment.hostActivity = activity
                    languageDialogFragment.show(activity.supportFragmentManager, "ChangeLang")
                }
            }
        }
    }

    /**
     * Takes and clears the flags under the lock, then reads each observable only when a bit in its
     * mask is set.
     */
    public override fun executeBindings() {
        var countryCode: String?
        var dirtyFlags: Long
        var mobileNumber: String? = null
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0x0L
        }
        val loginViewModel = viewModel

        if (dirtyFlags and 0xfL != 0L) {
            // Mask 0xd combines 0x1, 0x4 and 0x8. After only a mobile-number edit the flags are
            // 0x2, so this block is skipped and emailInput keeps its text.
            if (dirtyFlags and 0xdL != 0L) {
                val countryCodeJavaLangString = loginViewModel?.countryCode
                // Registering the observable, even when it is null, makes later set() calls reach
                // onFieldChange() under this local field id.
                updateRegistration(0, countryCodeJavaLangString)
                countryCode = if (countryCodeJavaLangString != null) {
                    countryCodeJavaLangString.get() as String?
                } else {
                    null
                }
            } else {
                countryCode = null
            }

            // Mask 0xe combines 0x2, 0x4 and 0x8. Without a mobileNumber observable, mobileNumber
            // stays null and inputEdit is cleared.
            if (dirtyFlags and 0xeL != 0L) {
                val mobileNumberJavaLangString = loginViewModel?.mobileNumber
                updateRegistration(1, mobileNumberJavaLangString)
                if (mobileNumberJavaLangString != null) {
                    mobileNumber = mobileNumberJavaLangString.get() as String?
                }
            }
        } else {
            countryCode = null
        }

        if (dirtyFlags and 0xeL != 0L) {
            TextViewBindingAdapter.setText(inputEdit, mobileNumber)
        }

        // Watchers and click listeners are attached only on the first pass. Each watcher calls its
        // InverseBindingListener when the text changes.
        if (dirtyFlags and 0x8L != 0L) {
            TextViewBindingAdapter.setTextWatcher(inputEdit, null, null, null, mobileNumberTextAttrChanged)
            contentFrame.setOnClickListener(onSubmitClickListener)
            rightIcon.setOnClickListener(onCountryClickListener)
            TextViewBindingAdapter.setTextWatcher(emailInput, null, null, null, countryCodeTextAttrChanged)
        }

        if (dirtyFlags and 0xdL != 0L) {
            TextViewBindingAdapter.setText(emailInput, countryCode)
        }
    }

    /**
     * Slot numbers are the indices the private constructor reads; for example, slot 12 holds
     * cc_recyclerview as the RecyclerView.
     */
    companion object {

        @JvmField
        val sViewsWithIds: SparseIntArray = SparseIntArray()

        init {
            sViewsWithIds.put(R.id.tvEnterMobileLbl, 5)
            sViewsWithIds.put(R.id.mobileNumberParentLay, 6)
            sViewsWithIds.put(R.id.countrycodelist, 7)
            sViewsWithIds.put(R.id.contry_name, 8)
            sViewsWithIds.put(R.id.drop_down, 9)
            sViewsWithIds.put(R.id.tvCountryNameError, 10)
            sViewsWithIds.put(R.id.recycler_card, 11)
            sViewsWithIds.put(R.id.cc_recyclerview, 12)
            sViewsWithIds.put(R.id.tvMobileError, 13)
            sViewsWithIds.put(R.id.tvsubmit, 14)
            sViewsWithIds.put(R.id.textView, 15)
            sViewsWithIds.put(R.id.ibBack, 16)
            sViewsWithIds.put(R.id.flTSubmit, 17)
            sViewsWithIds.put(R.id.tvTsubmit, 18)
        }
    }
}
