/*
 * A QueryRule that also accepts reports of thrown errors.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.settings.QueryRule;

public interface ErrorListener extends QueryRule {
    void onError(Throwable e);
}
