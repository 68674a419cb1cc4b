/*
 * InterruptedException subtype with no message and no added state.
 */
package com.soltefen.mobile.scheduling;

public final class TaskInterruptedException extends InterruptedException {
}
