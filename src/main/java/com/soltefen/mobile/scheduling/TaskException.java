/*
 * Checked exception carrying only a message, with no extra state.
 */
package com.soltefen.mobile.scheduling;

public final class TaskException extends Exception {

   public TaskException(String msg) {
      super(msg);
   }
}
