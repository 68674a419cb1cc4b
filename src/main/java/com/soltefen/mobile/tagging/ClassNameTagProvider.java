/*
 * Reads a view's tag name: a tag stored under TagKeys.soltefen_tag wins; otherwise a plain String
 * tag starting with "cls_" is returned with that prefix removed, and anything else gives null.
 */
package com.soltefen.mobile.tagging;

import android.view.View;

import com.soltefen.mobile.TagKeys;
import com.soltefen.mobile.view.tags.TagProvider;

public final class ClassNameTagProvider implements TagProvider {

    @Override
    public String getTag(View view) {
        Object tag = view.getTag(TagKeys.soltefen_tag);
        if (tag != null) {
            return (String) tag;
        }

        tag = view.getTag();
        if (tag instanceof String) {
            String strTag = (String) tag;
            // replace strips every occurrence, not only the prefix: "cls_Foo" gives "Foo", and
            // "cls_a_cls_b" gives "a_b".
            if (strTag.startsWith("cls_"))
                return strTag.replace("cls_", "");
        }

        return null;
    }

    @Override
    public boolean hasTag(View view) {
        return getTag(view) != null;
    }
}
