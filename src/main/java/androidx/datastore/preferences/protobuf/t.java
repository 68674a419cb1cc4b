package androidx.datastore.preferences.protobuf;

/**
 * The Soltefen SDK's own int comparison helper, which the app's shrinker had merged into this
 * foreign class name; written here from the SDK's callers (not AndroidX code).
 */
public final class t {

    private t() {
    }

    /** whether the two values are equal */
    public static boolean a(int first, int second) {
        return first == second;
    }
}
