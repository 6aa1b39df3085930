/*
 * Holds the values of an anonymous sign-in and writes them as a snake_case JSON body; it only
 * carries the data, with no checks.
 */
package com.lorvivel.sync;

import com.lorvivel.android.object.LorvivelObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of an anonymous sign-in: the app's id and secret, the device's push instance id token,
 * its ids, time zone and node.
 */
public class AnonymousAuthParams implements AuthRequest.Payload {

    private final String timeZone;
    private final String appUid;
    private final String appSecret;
    private final String instanceIdToken;
    private final String deviceId;
    private final String deviceIdentifier;
    private final LorvivelObject deviceNode;

    public AnonymousAuthParams(String timeZone, String appUid, String appSecret, String instanceIdToken,
                               String deviceId, String deviceIdentifier, LorvivelObject deviceNode) {
        this.timeZone = timeZone;
        this.appUid = appUid;
        this.appSecret = appSecret;
        this.instanceIdToken = instanceIdToken;
        this.deviceId = deviceId;
        this.deviceIdentifier = deviceIdentifier;
        this.deviceNode = deviceNode;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // put with a null string drops that key and putOpt skips a null node, so absent values are
        // left out rather than sent as JSON null. For example, no deviceNode gives a body without
        // "node".
        return new JSONObject().put("time_zone", timeZone).put("app_uid", appUid).put("app_secret", appSecret)
                .put("instance_id_token", instanceIdToken).put("device_id", deviceId)
                .put("device_identifier", deviceIdentifier).putOpt("node", deviceNode == null ? null : deviceNode.toJson());
    }
}
