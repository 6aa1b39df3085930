/*
 * Passes an app id and access token through intents as a Parcelable whose two strings are written
 * and read in a fixed order.
 */
package com.lorvivel.resources.authentication;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a completed sign-in hands the host app (in the SDK_AUTHENTICATE_SUCCESSFUL broadcast): the
 * app's id and the access token it got.
 */
public class AuthenticateData implements Parcelable {

    private final String appId;
    private final String accessToken;

    public AuthenticateData(String appId, String accessToken) {
        this.appId = appId;
        this.accessToken = accessToken;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // appId must be written before accessToken: createFromParcel reads them back in this
        // order, and changing either side alone would swap the two values.
        dest.writeString(appId);
        dest.writeString(accessToken);
    }

    public static final Creator<AuthenticateData> CREATOR = new Creator<AuthenticateData>() {
        @Override
        public AuthenticateData createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString becomes appId and
            // the second accessToken.
            return new AuthenticateData(source.readString(), source.readString());
        }

        @Override
        public AuthenticateData[] newArray(int size) {
            return new AuthenticateData[size];
        }
    };
}
