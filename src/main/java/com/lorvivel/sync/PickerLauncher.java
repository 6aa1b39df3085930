package com.lorvivel.sync;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.dashboard.activity.PickerActivity;

/**
 * Opens the SDK's picker for a host app's request. The picker tells the app its result with the
 * broadcast com.lorvivel.android.ACTION_PICKERS (extra SDK_PICKER_RESULT).
 */
public class PickerLauncher {

    private static PickerLauncher instance;

    public static synchronized PickerLauncher getInstance() {
        if (instance == null) {
            instance = new PickerLauncher();
        }
        return instance;
    }

    /**
     * selection (a Consts.PickersSelection ordinal), mode, cookie and fromSdk name the picker's
     * kind and flow; the request alone decides what it offers.
     */
    public void launchPicker(Context context, int selection, int mode, Consts.PickersCookie cookie, boolean fromSdk, PickerRequest request) {
        Intent intent = new Intent(context, PickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("com.lorvivel.android.EXTRA_PICKER_REQUEST", request);
        context.startActivity(intent);
    }
}
