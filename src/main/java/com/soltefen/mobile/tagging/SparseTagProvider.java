/*
 * Looks up tag names in tagsById keyed by the view's hashCode, so two views with equal hash codes
 * share a tag.
 */
package com.soltefen.mobile.tagging;

import android.util.SparseArray;
import android.view.View;

import com.soltefen.mobile.view.tags.TagProvider;

public final class SparseTagProvider implements TagProvider {

    public SparseArray<String> tagsById;

    @Override
    public String getTag(View view) {
        return tagsById.get(view.hashCode());
    }

    @Override
    public boolean hasTag(View view) {
        return tagsById.get(view.hashCode()) != null;
    }
}
