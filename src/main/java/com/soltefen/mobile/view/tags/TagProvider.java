package com.soltefen.mobile.view.tags;

import android.view.View;

/**
 * Gives the tag the app put on a view for the SDK, if any.
 */
public interface TagProvider {

    String getTag(View view);

    boolean hasTag(View view);
}
