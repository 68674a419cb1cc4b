package com.soltefen.mobile;

import android.content.Context;

import com.soltefen.mobile.util.SdkUtils;

import java.lang.ref.Reference;

/**
 * The application context the SDK was started with (held in SdkUtils.appContext).
 */
public final class AppContext {

    private AppContext() {
    }

    public static Context getContext() {
        Reference<Context> reference = SdkUtils.appContext;
        return reference != null ? reference.get() : null;
    }
}
