/*
 * Checks notification icon resources and looks up an app's launcher icon, returning false or -1
 * when a lookup fails instead of throwing.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

final class IconResolver {

    /**
     * Log tag
     */
    private static String logTag = "ConnectSdk";

    /**
     * Any exception while loading the drawable counts as not found.
     */
    public static boolean isValidIconResource(Context context, int resourceId) {
        boolean valid = true;

        try {
            context.getResources().getDrawable(resourceId);
        } catch (Exception ex) {
            valid = false;

            Logger.debug("Notification icon with ID not found: " + resourceId);
        }

        return valid;
    }

    public static int getIconForPackage(Context context, String packageName) {
        int iconId;

        try {
            ApplicationInfo aInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // ApplicationInfo.icon is 0 when the app declares no icon, which differs from the -1
            // returned on failure.
            iconId = aInfo.icon;
        } catch (Exception ex) {
            iconId = -1;
            Logger.debug("Not possible to get default launcher icon by package name.");
        }

        return iconId;
    }
}
