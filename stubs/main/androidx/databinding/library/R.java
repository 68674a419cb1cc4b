// Stand-in for the data-binding runtime, written for this project (the runtime is not served):
// the key under which a binding is kept on its root view. It is no aapt resource; View.setTag
// takes any key with a non-zero package byte, and aapt never gives out the type byte 0xff.
package androidx.databinding.library;

public final class R {
    public static final class id {
        public static final int dataBinding = 0x7fff0001;
    }
}
