package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.Permission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An app the user authorized to receive the SDK's events, as the server lists it and the
 * authorized_apps table keeps it.
 */
public class AuthorizedAppData {
    public String mAppId;
    public String mBroadcastReceiverName;
    public String mPackageName;
    public String mImageUrl;
    public ArrayList<String> mApprovedHashKeys = new ArrayList<String>();
    public ArrayList<Permission> mPermissions = new ArrayList<Permission>();
    private String name;

    public AuthorizedAppData() {
    }

    /**
     * Reads "appId", "name", "packageName", "broadcastReceiverName", "imageUrl", "approvedHashKeys"
     * and "permissions".
     */
    public AuthorizedAppData(JSONObject json) throws JSONException {
        mAppId = json.optString("appId", null);
        name = json.optString("name", null);
        mPackageName = json.optString("packageName", null);
        mBroadcastReceiverName = json.optString("broadcastReceiverName", null);
        mImageUrl = json.optString("imageUrl", null);
        JSONArray hashKeys = json.optJSONArray("approvedHashKeys");
        for (int i = 0; hashKeys != null && i < hashKeys.length(); i++) {
            mApprovedHashKeys.add(hashKeys.getString(i));
        }
        JSONArray permissions = json.optJSONArray("permissions");
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            Permission permission = Permission.fromJson(permissions.getJSONObject(i));
            if (permission != null) {
                mPermissions.add(permission);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An app can be stored and reached only with an id and a package.
     */
    public boolean isValid() {
        return mAppId != null && !mAppId.isEmpty() && mPackageName != null && !mPackageName.isEmpty();
    }
}
