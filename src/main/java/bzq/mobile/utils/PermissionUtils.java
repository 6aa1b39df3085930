/*
 * Holds the request codes and permission groups the app uses. verifyPermissions checks a group and
 * asks the user for it when any member is missing.
 */
package bzq.mobile.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {


    public static final int REQUEST_EXTERNAL_STORAGE_TO_SKOBBLER_OFFLINE_HOTSPOT = 2000;
    public static final int REQUEST_EXTERNAL_STORAGE_TO_DOWNLOAD_MAPS = 2001;
    public static final int REQUEST_READ_PHONE_STATE_TO_DEVICE_ID = 3000;
    public static final int REQUEST_LOCATION_TO_SKOBBLER_UPDATE_LOCATION = 4000;
    public static final int REQUEST_LOCATION_TO_WEB_UPDATE_LOCATION = 4001;

    /**
     * Unlike PERMISSIONS_LOCATION this array is not final, so the reference can be reassigned.
     */
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };


    /**
     * Adds up the checkSelfPermission results: PERMISSION_GRANTED is 0 and PERMISSION_DENIED is
     * -1. With two permissions, one denied gives -1, so the group is requested and false is
     * returned, and the caller learns the outcome through requestCode. An empty array sums to 0
     * and returns true.
     */
    public static boolean verifyPermissions(@NonNull Activity activity, @NonNull String[] permissionsToCheck, int requestCode) {

        int result = 0;
        for (String permission : permissionsToCheck) {
            result = ActivityCompat.checkSelfPermission(activity, permission) + result;
        }

        if (result != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    permissionsToCheck,
                    requestCode
            );
            return false;
        }
        return true;
    }

}
