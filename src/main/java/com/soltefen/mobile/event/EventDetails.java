/*
 * Immutable record of one event's name, fire rate, rule id and value, and label id, with a
 * single-line text form.
 */
package com.soltefen.mobile.event;

import android.annotation.SuppressLint;

public final class EventDetails {

    public final String eventName;

    public final String fireRate;

    public final Integer ruleId;

    public final String ruleValue;

    public final int labelId;

    public EventDetails(String eventName, String fireRate, Integer ruleId, String ruleValue, Integer labelId) {
        this.eventName = eventName;
        this.fireRate = fireRate;
        this.ruleId = ruleId;
        this.ruleValue = ruleValue;
        // labelId is unboxed from Integer here, so a null argument throws NullPointerException.
        this.labelId = labelId;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public final String toString() {
        // isCompleted always prints false, and a null ruleId prints as null.
        return String.format("Event: [name=%s; fireRate=%s; ruleId=%d; ruleValue=%s;labelId=%d;isCompleted=%b]",
                this.eventName,this.fireRate, this.ruleId, this.ruleValue, Integer.valueOf(this.labelId), Boolean.FALSE);
    }
}
