package com.soltefen.mobile.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection: its state and type.
 */
public final class NetworkUtils {

    public static final int STATE_CONNECTED = 0;
    public static final int STATE_UNKNOWN = 1;
    public static final int STATE_DISCONNECTED = 2;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_OTHER = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_WIFI = 3;

    private NetworkUtils() {
    }

    /** 0 connected, 1 unknown (no permission to check), 2 disconnected */
    public static int getConnectionState(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return STATE_UNKNOWN;
        }
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    /** 0 none, 1 other, 2 mobile, 3 WiFi */
    public static int getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return TYPE_MOBILE;
            default:
                return TYPE_OTHER;
        }
    }

    public static String getConnectionSubType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null ? info.getSubtypeName() : null;
    }

    static NetworkInfo activeNetwork(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
