package com.lorvivel.sync;

import android.content.Context;
import android.os.Bundle;

import com.lorvivel.gms.ActivityRecognizer;
import com.lorvivel.gms.GmsListener;

/**
 * Registers Play services' activity recognition, whose results reach
 * ActivityRecognitionIntentService.
 */
public class ActivityRecognitionService implements GmsListener {

    private final ActivityRecognizer recognizer;

    private ActivityRecognitionService(Context context) {
        recognizer = new ActivityRecognizer(context.getApplicationContext(), this);
    }

    /**
     * Connects the recognition client again, dropping an earlier registration; once connected,
     * updates are requested. serviceClass is the service the caller runs for, named in the log.
     */
    public static void restartActivityRegistration(Context context, Class<?> serviceClass) {
        EventLogger.getInstance(context).log("ActRec", "restartActivityRegistration for " + serviceClass.getSimpleName());
        ActivityRecognitionService registration = new ActivityRecognitionService(context);
        registration.recognizer.buildApiClient();
        registration.recognizer.reconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        recognizer.requestUpdates();
    }
}
