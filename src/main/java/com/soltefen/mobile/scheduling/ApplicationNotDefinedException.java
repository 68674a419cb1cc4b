/*
 * Checked SoltefenException whose message embeds the given application id.
 */
package com.soltefen.mobile.scheduling;

import com.soltefen.mobile.exceptions.SoltefenException;

public final class ApplicationNotDefinedException extends SoltefenException {

    public ApplicationNotDefinedException(String applicationId) {
        super("Application id "+applicationId+" not defined");
    }
}
