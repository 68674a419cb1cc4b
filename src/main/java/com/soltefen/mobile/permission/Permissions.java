/*
 * Two permission checkers: one asks the context directly with checkSelfPermission, which needs API
 * 23 or higher, and the other asks the PackageManager about the app's own package. Both log the
 * result and return true only for PERMISSION_GRANTED. Each reads its public context field, which
 * has to be set before the check runs.
 */
package com.soltefen.mobile.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public final class Permissions {

    public static final Logger logger = LoggerFactory.getLogger(Permissions.class);

    public static final class SelfPermissionChecker implements NameFilter {

        public Context context;


        @TargetApi(23)
        @Override
        public boolean isPermissionGranted(String permissionName) {
            // checkSelfPermission exists from API 23, which the TargetApi annotation records.
            boolean isGranted = this.context.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
            logger.log('i', "Permission %s supported %b", permissionName, isGranted);
            return isGranted;
        }
    }

    public static final class PackageManagerChecker implements NameFilter {

        public Context context;

        @Override
        public boolean isPermissionGranted(String permissionName) {
            boolean isPermissionGranted = false;
            Context context = this.context;
            try {
                PackageManager packageManager = context.getPackageManager();
                // The result stays false when there is no PackageManager or a NullPointerException
                // is caught.
                if (null != packageManager) {
                    // Asks about this app's own package name, so the answer describes the calling
                    // app.
                    isPermissionGranted = (packageManager.checkPermission(permissionName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
                }
            } catch (NullPointerException e) {
                logger.log('e', "exception %s when trying to check for permission %s access", e.getMessage(), permissionName);
            }
            logger.log('i', "Permission %s supported %b", permissionName, isPermissionGranted);
            return isPermissionGranted;
        }
    }
}
