package androidx.activity;

import com.soltefen.mobile.util.NetworkUtils;

/**
 * The Soltefen SDK's own string helpers, which the app's shrinker had merged into this foreign
 * class name; written here from the SDK's callers (not AndroidX code).
 */
public final class l {

    private l() {
    }

    /** the three parts joined */
    public static String f(String first, String second, String third) {
        return first + second + third;
    }

    /** the name of a connection type (util.NetworkUtils.getConnectionType) */
    public static String n(int connectionType) {
        switch (connectionType) {
            case NetworkUtils.TYPE_NONE:
                return "none";
            case NetworkUtils.TYPE_WIFI:
                return "wifi";
            case NetworkUtils.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }
}
