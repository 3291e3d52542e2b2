/*
 * Reports whether every listed permission is currently granted to the activity, stopping at the
 * first one that is not; an empty array counts as all granted.
 */
package com.eric.mlife.Businiess;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限工具类
 */

public class PermissionsUtils {

    /**
     * 是否已获得全部权限
     * @param activity
     * @param permissions
     * @return
     */
    public static boolean checkPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
