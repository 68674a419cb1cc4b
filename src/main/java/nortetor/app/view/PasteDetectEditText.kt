package nortetor.app.view

import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An OTP digit field that hands a paste to its PasteListener (which spreads the code over all the
 * fields) instead of inserting it into this one field.
 */
class PasteDetectEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    interface PasteListener {
        fun fillOtpDigits(text: String?)
    }

    private var pasteListener: PasteListener? = null

    fun setPasteListener(listener: PasteListener) {
        pasteListener = listener
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        val listener = pasteListener
        if (listener != null && (id == android.R.id.paste || id == android.R.id.pasteAsPlainText)) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            listener.fillOtpDigits(
                if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(context).toString() else null
            )
            return true
        }
        return super.onTextContextMenuItem(id)
    }
}
