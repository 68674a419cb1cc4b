/*
 * Runnable used by LoginActivity for its inputEdit field. A run value of 0 moves the cursor to the
 * end of the text; any other value asks the input method to show the soft keyboard for that field.
 */
package nortetor.app.view.login

import android.content.Context
import android.view.inputmethod.InputMethodManager

class EditTextRunnable(val activity: LoginActivity, private val run: Int) : Runnable {

    override fun run() {
        when(run){
            0 -> setSelection()
            else -> showDialog()
        }
    }

    private fun setSelection() {
        val text = activity.binding.inputEdit.getText()
        if (text != null) {
            val len = text.length
            // Selecting at an index equal to the length puts the caret after the last character.
            // For example, text of length 10 leaves the cursor at 10.
            activity.binding.inputEdit.setSelection(len)
        }
    }

    private fun showDialog() {
        val imm: InputMethodManager? = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        val editText = activity.binding.inputEdit
        // SHOW_IMPLICIT is only a request, and the system may ignore it. If the service is null,
        // nothing happens.
        imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

}
