package com.soltefen.mobile;

import com.soltefen.mobile.masking.Activatable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The agent's light mode, entered once after the first successful upload.
 */
public final class LightMode {

    public final AtomicBoolean on = new AtomicBoolean();

    /** switches into light mode; true once it is on */
    public final class Trigger implements Activatable {
        @Override
        public boolean isActive() {
            on.set(true);
            return true;
        }
    }
}
