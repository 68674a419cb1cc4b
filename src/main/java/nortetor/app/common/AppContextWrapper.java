/*
 * Wraps a Context and passes every call to the base unchanged.
 */
package nortetor.app.common;

import android.content.Context;
import android.content.ContextWrapper;

public final class AppContextWrapper extends ContextWrapper {

    public AppContextWrapper(Context base) {
        super(base);
    }
}
