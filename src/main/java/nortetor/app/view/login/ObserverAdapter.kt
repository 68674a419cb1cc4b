/*
 * Bridges the view model's LiveData to OtpResponseHandler, casting each value to ApiError?, so a
 * non-null value of another type throws ClassCastException.
 */
package nortetor.app.view.login

import androidx.lifecycle.Observer

import nortetor.app.model.api.ApiError

internal class ObserverAdapter(private val function: OtpResponseHandler) : Observer<Any?> {

    override fun equals(other: Any?): Boolean =
        if(other is ObserverAdapter){
            function == other.function
        }else false

    override fun hashCode(): Int = function.hashCode()

    override fun onChanged(value: Any?) {
        function.invoke(value as ApiError?)
    }
}
