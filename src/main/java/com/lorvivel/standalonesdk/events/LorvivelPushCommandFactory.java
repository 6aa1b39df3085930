package com.lorvivel.standalonesdk.events;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.authentication.AuthenticationManager;
import com.lorvivel.sync.EventLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class for handling Lorvivel push events, provided as a convenience class.
 * <br/>
 * APIs will call the isLorvivelPush function for handling lorvivel triggered push
 * events.
 *
 */
public class LorvivelPushCommandFactory {
    private static LorvivelPushCommandFactory sInstance;

    /**
     * Lazily created on the first call, with no locking.
     */
    public static LorvivelPushCommandFactory getInstance() {
        if (sInstance == null) {
            sInstance = new LorvivelPushCommandFactory();
        }
        return sInstance;
    }

    /**
     * Checks whether the given push data is a Lorvivel event.
     *
     * @param data Push data come in map view
     * @return True if the push data is a Lorvivel event
     * @deprecated Use{{@link #isLorvivelPush(Context, Map, LorvivelEventCallBack)}}
     * instead.
     */
    @Deprecated
    public boolean isLorvivelEvent(Map<String, String> data) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        if ("lorvivel_event".equalsIgnoreCase(data.get("pushType")))
            return true;
        return false;
    }

    /**
     * will return true if the passed push data is a lorvivel push.
     *
     * @return true if the passed push data is a lorvivel push.
     */
    public boolean isLorvivelPush(Context context, Map<String, String> pushIntentExtras, LorvivelEventCallBack callBack) {
        // context is dereferenced before the map checks, so a null context throws even for empty
        // extras. The application context goes on to the logger and the authentication manager.
        context = context.getApplicationContext();
        if (pushIntentExtras == null || pushIntentExtras.isEmpty()) {
            return false;
        }
        // "lorvivel_event" matches in any case, but "lorvivel_tk" below must match exactly.
        if ("lorvivel_event".equalsIgnoreCase(pushIntentExtras.get("pushType"))) {
            if (callBack != null) {
                // The callback can receive null when "pushData" is missing or is not valid JSON.
                callBack.lorvivelEventDetected(getInstance().getEvent(pushIntentExtras));
            }
            // Returns true even without a callback, since the push is still Lorvivel's.
            return true;
        } else if ("lorvivel_tk".equals(pushIntentExtras.get("pushType"))) {
            EventLogger.getInstance(context).log("Info", "LorvivelPushCommandFactory:isLorvivelPush() push auth");
            String authPush = pushIntentExtras.get("pushData");
            // authPush is null when the extras have no "pushData".
            AuthenticationManager.getInstance().parseAuthPush(context, authPush);
            return true;
        }

        return false;
    }

    /**
     * Retrieving the current event data object
     *
     * @param data Push data come in map view
     * @return LorvivelEvent the current event the push represents<br/>
     * null in case something went wrong.
     */
    public LorvivelEvent getEvent(Map<String, String> data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        String eventPushData = data.get("pushData");
        LorvivelEvent event = null;
        if (!TextUtils.isEmpty(eventPushData)) {
            JSONObject jsonData = null;

            try {
                // Malformed JSON is logged and leaves jsonData null, so null is returned.
                jsonData = new JSONObject(eventPushData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonData != null) {
                event = new LorvivelEvent(jsonData);
            }
        }
        return event;
    }

}
