/*
 * Declares one query reporting whether an implementer is currently active.
 */
package com.soltefen.mobile.masking;

public interface Activatable {
    boolean isActive();
}
