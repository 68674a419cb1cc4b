package com.soltefen.mobile;

import android.content.Context;

import androidx.appcompat.app.G;

import java.lang.ref.Reference;

/**
 * The application context the SDK was started with (held in G.a_4).
 */
public final class AppContext {

    private AppContext() {
    }

    public static Context getContext() {
        Reference<Context> reference = G.a_4;
        return reference != null ? reference.get() : null;
    }
}
