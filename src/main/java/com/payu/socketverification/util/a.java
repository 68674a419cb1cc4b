package com.payu.socketverification.util;

import android.view.View;

import com.soltefen.mobile.util.ViewReference;

/**
 * The Soltefen SDK's view reference given to the dialog traversal's stop filter, which the app's
 * shrinker had merged into this foreign class name; written here from the SDK's callers.
 */
public final class a implements ViewReference<View> {
}
