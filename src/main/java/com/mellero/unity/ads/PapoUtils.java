/*
 * Builds the query fragment "&id=<package>.<versionName>" from the running app's package info.
 */
package com.mellero.unity.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PapoUtils {
    /**
     * For example, package a.b at version 1.2 gives "&id=a.b.1.2"; if the lookup throws, it
     * returns null.
     */
    public static String getPackageNameAndVersion(Context context) {
        String ret = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            ret = "&id=" + packageInfo.packageName + "." + packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
