/*
 * Registers this device's push registration id with the server by a PUT to the register_device
 * endpoint, and calls PushRegistrar.clearRegistration once the server accepts it. The request is
 * sent only when a user is logged in and the app named in the command is the package the service
 * runs in; otherwise the command only logs and ends. Failures raise the retry count and put the
 * command back in the pending table.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrationCommand extends Command {

    private String registrationId;
    private String authorizedApp;

    public PushRegistrationCommand(Service service, Intent intent) {
        super(service, intent);
        registrationId = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID");
        authorizedApp = intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP");
    }

    public PushRegistrationCommand(Service service, JSONObject json) {
        super(service, json);
        registrationId = json.optString("registrationId");
        // optString yields an empty string for a missing key, and an empty authorizedApp never
        // equals a package name, so such a restored command is skipped at execute.
        authorizedApp = json.optString("registeredApplicationPackage");
    }

    @Override
    public void execute() {
        if(!AuthUtils.isLoggedIn(service)) {
            Log.i(this.getClass().getSimpleName(), "User is not logged in , can't register device to fcm.");
        } else if(!service.getPackageName().equals(authorizedApp)) {
            Log.i(this.getClass().getSimpleName(), "Trying to register device with fcm, with an app("+authorizedApp+") " +
                    "that didn't requested it, will not run on this application's context("+service.getPackageName()+")");
        } else {
            // ANDROID_ID is sent as the device_identifier query value.
            String androidId = Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ANDROID_ID);

            String appName = Uri.encode(LorvivelManager.getInstance().getAppName(service));
            // Only the app name is URI-encoded; androidId and registrationId go into the query as
            // they are.
            final String url = DataApiConfig.baseUrl + "api/users/register_device?device_type=android&" +
                    "device_identifier=" + androidId + "&registration_code="+ registrationId + "&application="+ appName;
            // Logs only whether the id is non-empty, not the id itself.
            EventLogger.getInstance(service).log("Info", "SendPushRegistrationId is registrationId valid ? " + !TextUtils.isEmpty(registrationId));
            LorvivelRequest request = new LorvivelRequest(userSettings, Request.Method.PUT, url, null, retryCount, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    EventLogger.getInstance(service).logRequestResult(url, Request.Method.PUT, true);
                    PushRegistrar.clearRegistration(service,registrationId);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    scheduleRetry(url, Request.Method.PUT);
                }
            });
            request.setShouldCache(false);
            requestQueue.getQueue().add(request);
        }
    }

    /**
     * Code 27 is what routes this Intent to PushRegistrationCommand through CommandFactory.
     */
    public static void startPushRegistration(Context context, String authorizedApp, String registrationId) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 27);
        intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", authorizedApp);
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", registrationId);
        context.startService(intent);
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public boolean isUrgent() {
        return false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public boolean isNetworkRequired() {
        return false;
    }

    @Override
    protected void writeParams(JSONObject json) throws JSONException {
        json.put("registrationId", registrationId);
        json.put("registeredApplicationPackage", authorizedApp);
    }
}
