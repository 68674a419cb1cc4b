/*
 * Dismisses the given alert dialog on click; every action code reaches the same dismiss call, so
 * the code changes nothing.
 */
package nortetor.app.common

import android.view.View

/** Simple dismiss-only listener for dialogs. */
class DialogDismissListener(
    private val builder: androidx.appcompat.app.AlertDialog,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> builder.dismiss()
            else -> {
                builder.dismiss()
            }
        }
    }
}
