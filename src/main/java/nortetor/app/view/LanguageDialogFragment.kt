/*
 * Shows a bottom-sheet dialog that fills two text views from HTML-formatted string resources,
 * routes clicks on the root frame through ClickActionDispatcher and dismisses itself from the
 * close icon. The binding is created in onCreateView, so mBinding can't be read before the view
 * exists; listener and hostActivity are public fields set by callers and never read here.
 */
package nortetor.app.view

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import nortetor.app.LayoutRes
import nortetor.app.StringResourceIds
import nortetor.app.common.AppUtils
import nortetor.app.common.ClickActionDispatcher
import nortetor.app.databinding.ContentDialogBaseBinding

class LanguageDialogFragment : BottomSheetDialogFragment() {
    lateinit var mBinding: ContentDialogBaseBinding
    var listener: LanguageSelectionListener? = null
    var hostActivity: Activity? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated binding is cast to ContentDialogBaseBinding, so the layout must produce
        // that binding type or the cast throws ClassCastException.
        mBinding = DataBindingUtil.inflate(inflater, LayoutRes.dialog_change_language, container, false) as ContentDialogBaseBinding
        val span1 = AppUtils.AppHelper.toSpannedHtml(requireContext().getString(StringResourceIds.change_lang_text1))
        mBinding!!.contentText1.text = span1
        val span2 = AppUtils.AppHelper.toSpannedHtml(requireContext().getString(StringResourceIds.change_lang_text2))
        mBinding!!.contentText2.text = span2

        // The dispatcher gets the id 1 and this fragment; what the click does is decided inside
        // ClickActionDispatcher.
        mBinding!!.rootFrame.setOnClickListener(ClickActionDispatcher(1, this))
        mBinding!!.closeIcon.setOnClickListener { v: View? -> dismiss() }
        return mBinding!!.root
    }

    interface LanguageSelectionListener {
        fun onLanguageSelected(activity: Activity)
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
