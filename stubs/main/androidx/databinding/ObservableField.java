// Stand-in for the data-binding runtime, written for this project (the runtime is not served):
// a value that tells its callbacks when set() changes it.
package androidx.databinding;

public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
