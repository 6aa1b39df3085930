/*
 * Bridges runtime permission requests between the SMCCore library and the Android permission
 * dialog. SMCCore's requests arrive through the callback field and are passed to
 * ActivityCompat.requestPermissions with the library's own permissions and request code. Every
 * result is handed back to SMCCore, and a granted result for request code 123 with fine location
 * first, or 250 with external-storage writing first, is also reported to the PermissionsCallback
 * set through setPermissionsCallback.
 */
package bzq.mobile.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.ViewGroup;

import bzq.mobile.PermissionsCallback;
import bzq.mobile.activity.base.BaseActivity;
import bzq.mobile.utils.Log;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;
import com.smccore.permissions.ISMCPermissionRequestCallback;
import com.smccore.permissions.ISMCPermissionResponseCallback;
import com.smccore.permissions.RuntimePermissionData;

public class RuntimePermissionActivity extends BaseActivity {
    /**
     * Must be set before a granted 123 or 250 result arrives, since it is called without a null
     * check.
     */
    private PermissionsCallback permissionsCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initializeViews() {

    }


    //at Android 6.0+ this must be handled on runtime
    ISMCPermissionRequestCallback callback = new ISMCPermissionRequestCallback() {
        @Override
        public void onPermissionRequest(RuntimePermissionData data, ISMCPermissionResponseCallback
                ismcPermissionResponseCallback) {
            // The response callback is not used; the answer reaches SMCCore through
            // onRequestPermissionsResult below.
            ActivityCompat.requestPermissions(RuntimePermissionActivity.this, data
                    .getPermissions(), data.getRequestCode());
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the first permission and its result are examined; a request whose first entry was
        // denied never reaches the callback, whatever the other entries hold.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions.length > 0) {
            if (requestCode == 123 && permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionsCallback.onPermissionResult(requestCode);
            } else if (requestCode == 250 && permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                permissionsCallback.onPermissionResult(requestCode);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // pass the response back to SMCCore
        try {
            // Passed on for every request code, including 123 and 250, so SMCCore receives every
            // result this activity gets.
            SMCCore.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (SMCException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
    }

    protected String getStringFromResource(int resId) {
        return getResources().getString(resId);
    }

    protected void openApplicationSetting(String message, String buttonText, ViewGroup rootLayout) {
    }


    public void setPermissionsCallback(PermissionsCallback permissionsCallback) {
        this.permissionsCallback = permissionsCallback;
    }
}
