package com.soltefen.mobile;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the agent's tests share: waiting for the work that the agent does on its own threads. */
public final class AgentTestSupport {

    private AgentTestSupport() {
    }

    /** Idles the main looper until the condition holds, for about 15 seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** Lets about ms pass on the main looper's clock, while the agent's threads run in real time. */
    public static void idle(long ms) throws InterruptedException {
        for (long i = 0; i < ms / 50; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
