/*
 * Variant of the accelerometer step detector that holds a partial wake lock while counting and
 * reports as detector type 2. Starting acquires the lock. On API 21+ devices where NetworkUtils
 * reports a step detector, it also schedules job 555 with
 * StopCustomStepDetectorServiceWithWakeLock and a value of 900000 ms (15 minutes). Stopping
 * releases the lock.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Context;
import android.os.PowerManager;

import com.lorvivel.android.database.LogsTableHandler;
import com.lorvivel.android.service.StopCustomStepDetectorServiceWithWakeLock;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.NetworkUtils;
import com.lorvivel.sync.LorvivelManager;

public class CustomStepDetectorServiceWithWakelock extends CustomStepDetectorService {
    private PowerManager.WakeLock wakeLock = null;

    @Override
    protected void startDetection() {
        super.startDetection();
        acquireWakeLock();
        if (NetworkUtils.hasStepDetector(this)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                LorvivelManager.getInstance().scheduleJob(this, 555, 900000L, StopCustomStepDetectorServiceWithWakeLock.class, 0, null);
            }
        }
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The lock is not reference counted, so repeated starts reuse the same lock and a
            // single release frees it however many acquires came before.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    @Override
    protected void stopDetection() {
        super.stopDetection();
        try {
            // Any exception from release is ignored, so stopping never fails because of the lock.
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventLogger.getInstance(this).log("stepsService", "endCustom", LogsTableHandler.Category.Steps);
        stopDetection();
    }

    @Override
    protected int getDetectorType() {
        return 2;
    }
}
