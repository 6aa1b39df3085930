package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.statealert.StateAlertManager;

/**
 * Opened from a state alert's notification, with the alert's extras: for a missing permission it
 * asks for it (and clears the alert once granted); for a disabled sensor it opens the sensor's
 * settings. It shows nothing of its own.
 */
public class TransparentPermissionActivity extends Activity {

    private String permission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int alert = intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.None.ordinal());
        if (alert == Consts.LorvivelStateAlert.Permission.ordinal()) {
            permission = intent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO");
            if (!StateAlertManager.getInstance().openPermissionDialog(this, new String[]{permission})) {
                finish();
            }
        } else {
            String action = SensorsManager.getInstance().getSensorAction(intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1));
            if (action != null) {
                startActivity(new Intent(action));
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1789 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            StateAlertManager.getInstance().removeNotification(this, permission);
        }
        finish();
    }
}
