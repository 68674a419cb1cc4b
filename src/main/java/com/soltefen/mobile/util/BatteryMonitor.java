/*
 * Returns the battery charge as a fraction from 0 to 1, asking BatteryManager at most once a
 * minute and serving the cached level in between.
 */
package com.soltefen.mobile.util;

import android.content.Context;
import android.os.BatteryManager;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;

final public class BatteryMonitor {


    public static final Logger logger
            = LoggerFactory.getLogger(BatteryMonitor.class);
    public long lastUpdate;
    public float level;
    /**
     * contextRef must be set before the first call, which always queries because lastUpdate starts
     * at 0.
     */
    public WeakReference<Context> contextRef;

    public float getBatteryLevel() {

        long now = System.currentTimeMillis();
        if (now - lastUpdate > 60 * 1000) {
            lastUpdate = now;
            float result;
            Context c = contextRef.get();
            if (c != null) {
                BatteryManager bm = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
                // Example: a capacity of 87 gives a level of 0.87.
                int capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                // Integer.MIN_VALUE when the device doesn't report it
                result = capacity < 0 ? -1 : capacity / (float) 100;
            } else {
                // A collected context yields -1, and since lastUpdate was already moved, that -1
                // is served for the next minute.
                result = -1;
            }
            level = result;
            logger.log('d', "Battery level %f",level);
        }
        return level;
    }


}
