/*
 * Adapts a ResponseHandler into a LiveData Observer: each onChanged value goes straight to the
 * handler, which also serves as the function delegate.
 */
package nortetor.app.view

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverWrapper(private val function: ResponseHandler) : Observer<Any?>,
    FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun equals(other: Any?): Boolean {
        var isEqual = false
        // Two wrappers are equal when they wrap the same handler, matching hashCode, which
        // delegates to it.
        if (other is Observer<*> && other is FunctionAdapter) {
            if (function == (other as FunctionAdapter).getFunctionDelegate()) {
                isEqual = true
            }
        }
        return isEqual
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
