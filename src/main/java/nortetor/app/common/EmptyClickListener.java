/*
 * A dialog click listener whose onClick does nothing, for buttons needing no action.
 */
package nortetor.app.common;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
