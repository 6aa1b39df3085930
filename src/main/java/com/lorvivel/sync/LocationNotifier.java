package com.lorvivel.sync;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.gms.BasePriority;

/**
 * Hands accurate fixes to the app's components and asks for a fix on demand.
 */
public class LocationNotifier {

    private static LocationNotifier instance;

    public static synchronized LocationNotifier getInstance() {
        if (instance == null) {
            instance = new LocationNotifier();
        }
        return instance;
    }

    /**
     * Broadcasts the fix within the app's own package.
     */
    public void notifyListeners(Context context, double latitude, double longitude) {
        Intent intent = new Intent("com.lorvivel.android.location.ACTION_LOCATION_CHANGED");
        intent.putExtra("com.lorvivel.android.location.EXTRA_LATITUDE", latitude);
        intent.putExtra("com.lorvivel.android.location.EXTRA_LONGITUDE", longitude);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Asks LorvivelService for one fix at the given accuracy (GetExactLocationCommand, code 28).
     */
    public void requestLocation(Context context, BasePriority.PriorityLevel priority) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 28);
        intent.putExtra("com.lorvivel.android.EXTRA_ACCURACY", priority);
        context.startService(intent);
    }
}
