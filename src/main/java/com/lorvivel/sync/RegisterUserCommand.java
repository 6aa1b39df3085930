/*
 * Registers a new user from a phone number and name, sending a POST through AuthRequest and
 * passing the outcome to AuthCommand's handleAuthResponse or handleAuthError. It extends
 * AuthCommand and adds the user details to the JSON form on top of what AuthCommand writes.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserCommand extends AuthCommand {

    private UserInfo user;

    public RegisterUserCommand(Service service, Intent intent) {
        super(service, intent);
        String phone = intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER");
        String name = intent.getStringExtra("com.lorvivel.android.EXTRA_NAME");
        user = new UserInfo(phone, name);
        // Both constructors set the node from the current device after building the user.
        user.setNode(NetworkUtils.createDeviceNode(service));
    }

    public RegisterUserCommand(Service service, JSONObject json) {
        super(service, json);
        user = UserInfo.fromJson(json);
        user.setNode(NetworkUtils.createDeviceNode(service));
    }

    @Override
    public void execute() {
        // new Handler() binds to the calling thread's Looper, so execute must be called on a
        // thread that has one; the request then starts in a later message on that thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                new AuthRequest(new AuthRequestParams(service, ApiConfig.baseUrl, Request.Method.POST, new AuthCallback() {
                    @Override
                    public void onResultSuccess(BaseResponseData data, Object requestKey) {
                        // The logged path is fixed text, not the URL of the request.
                        EventLogger.getInstance(service).logRequestResult("api/v1/users", Request.Method.POST, true);
                        handleAuthResponse(data);
                    }

                    @Override
                    public void onResultError(String error, Object requestKey) {
                        EventLogger.getInstance(service).logRequestResult("api/v1/users", Request.Method.POST, false);
                        handleAuthError(error);
                    }
                }), user).execute();
            }
        });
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
        return true;
    }

    @Override
    protected void writeParams(JSONObject json) throws JSONException {
        // The parent's keys are written first, and the user fields are added after them.
        super.writeParams(json);
        // A null or empty phone or name is left out of the JSON.
        if (!TextUtils.isEmpty(user.getPhone())) {
            json.put("phone", user.getPhone());
        }
        if (!TextUtils.isEmpty(user.getName())) {
            json.put("name", user.getName());
        }
        json.put("phoneNode", user.getNode());
    }
}
