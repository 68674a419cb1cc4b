/*
 * Looks up a string resource by name at run time, returning null when no resource of that name
 * exists or the lookup throws.
 */
package com.soltefen.mobile.util;

import android.content.Context;
import android.content.res.Resources;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public final class ResourceUtils {

    public static final Logger logger = LoggerFactory.getLogger(ResourceUtils.class);

    public static String getStringResource(Context context, String key) {
        String result = null;
        try {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(key, "string", packageName);
            // getIdentifier returns 0 for an unknown name, so only positive ids are read.
            if(resourceId > 0) {
                result = context.getResources().getString(resourceId);
            }
        } catch (Exception e) {
            // A null context also ends here, as a caught NullPointerException, and gives null.
            logger.log('e', "Failed to load resource = '%s'", key, e);
        }
        return result;
    }
}
