/*
 * Wraps Google Play services activity recognition around one static GoogleApiClient and one static
 * PendingIntent shared by every instance. buildApiClient creates the client, reconnect connects
 * it, and onConnected passes the connection to the GmsListener so the caller can then call
 * requestUpdates. Updates arrive as Intents at ActivityRecognitionIntentService, and
 * extractActivity turns such an Intent into a RecognizedActivity. The client must exist before
 * reconnect runs and must be connected before requestUpdates runs.
 */
package com.lorvivel.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.android.service.activity.ActivityRecognitionIntentService;
import com.lorvivel.sync.RecognizedActivity;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.LorvivelManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognizer implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static, so all instances share one client; buildApiClient creates it only while it is still
     * null.
     */
    protected static GoogleApiClient apiClient;
    /**
     * Kept from requestUpdates so that reconnect can remove that same registration before
     * connecting again.
     */
    private static PendingIntent pendingIntent;

    protected Context context;
    protected GmsListener listener;

    public ActivityRecognizer(Context context, GmsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void buildApiClient() {
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addApi(ActivityRecognition.API);
            // The builder carries both callbacks, so the client built from it reports to this
            // instance.
            builder.addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
            apiClient = builder.build();
        }
    }

    /**
     * Tears down the registration only when the client is connected and requestUpdates has run;
     * otherwise it just connects, and onConnected then notifies the listener.
     */
    public void reconnect() {
        if (apiClient != null && apiClient.isConnected() && pendingIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, pendingIntent);
            pendingIntent.cancel();
            apiClient.disconnect();
        }
        apiClient.connect();
    }

    public void requestUpdates() {
        Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the existing PendingIntent for the same
        // service Intent rather than adding another one.
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The interval is read from the config at call time, so a changed config takes effect on
        // the next request.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                apiClient, LorvivelManager.getInstance().getConfig().activityRecognitionInterval, pendingIntent);
    }

    /**
     * Returns null when the Intent carries no recognition result.
     */
    public RecognizedActivity extractActivity(Intent intent) {
        RecognizedActivity detectedActivity = null;
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            List<DetectedActivity> probableActivities = result.getProbableActivities();
            DetectedActivity activity = result.getMostProbableActivity();
            detectedActivity = RecognizedActivity.create(context, activity.getType(), activity.getConfidence());

            // The full candidate list is attached only when more than one activity was detected.
            if (probableActivities != null && probableActivities.size() > 1) {
                detectedActivity.setProbableActivities(probableActivities);
            }
            EventLogger.getInstance(context).log("ActRec", "extractActivity : " + detectedActivity.name + " : " + activity.getType());

            // For "on foot", also collect the walking / running candidates
            if (activity.getType() == DetectedActivity.ON_FOOT) {
                // For example, with candidates ON_FOOT 80, WALKING 60 and STILL 10, the
                // sub-activities hold only WALKING 60; the list can also end up empty.
                ArrayList<RecognizedActivity> onFootActivities = new ArrayList<RecognizedActivity>();
                for (DetectedActivity candidate : probableActivities) {
                    if (candidate.getType() == DetectedActivity.RUNNING ||
                        candidate.getType() == DetectedActivity.WALKING) {
                        onFootActivities.add(RecognizedActivity.create(context, candidate.getType(), candidate.getConfidence()));
                    }
                }
                detectedActivity.setSubActivities(onFootActivities);
            }
        }
        return detectedActivity;
    }

    public boolean isStill(int activityType) {
        return activityType == DetectedActivity.STILL;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // This is the point at which the caller may call requestUpdates.
        listener.onConnected(connectionHint);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

}
