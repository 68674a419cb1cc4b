// Stand-in for the data-binding runtime, written for this project (the runtime is not served):
// the component type the mapper and bindings are handed; this app has no binding adapters of its
// own, so it is always null.
package androidx.databinding;

public interface DataBindingComponent {
}
