/*
 * Turns the JSON object of a Lorvivel push into an event, reading the top-level keys first and
 * then the nested "event" object, which builds a Metadata holding two PlaceMetadata objects for
 * "from" and "to". Each nested toString returns an empty or null text when it has nothing to show,
 * so LorvivelEvent.toString can append it without adding stray labels.
 */
package com.lorvivel.standalonesdk.events;

import android.text.TextUtils;

import com.lorvivel.sync.TimeUtils;

import org.json.JSONObject;

/**
 * Built from push JSON. Missing string keys become "" through optString. Without an "event"
 * object, name, lorvivelId and metadata stay null and the timestamp stays 0.
 */
public class LorvivelEvent {

    private String mEventName;
    private String mIdentifier;
    private String mState;
    private String mUserId;
    /**
     * toString multiplies this by 1000 before passing it to TimeUtils.formatDate, so a timestamp
     * of 1500 is formatted from 1500000.
     */
    private long mEventTimestamp;
    private String mLorvivelId;
    private Metadata mMetadata;

    public LorvivelEvent(JSONObject jsonObject) {

        mIdentifier = jsonObject.optString("identifier");
        mUserId = jsonObject.optString("userId");
        mState = jsonObject.optString("state");
        JSONObject jsonEvent = jsonObject.optJSONObject("event");
        if (jsonEvent != null) {
            mEventName = jsonEvent.optString("name");
            // A missing "timestamp" key gives the fallback 0.
            mEventTimestamp = jsonEvent.optLong("timestamp", 0);
            mLorvivelId = jsonEvent.optString("lorvivelId");
            // A Metadata is created even when "metadata" is absent; its parts then stay null and
            // its toString returns "".
            mMetadata = new Metadata(jsonEvent.optJSONObject("metadata"));
        }

    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getState() {
        return mState;
    }

    public String getEventName() {
        return mEventName;
    }

    public long getEventTimestamp() {
        return mEventTimestamp;
    }

    public String getLorvivelId() {
        return mLorvivelId;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    @Override
    public String toString() {
        // Only State is dropped when empty; null name, identifier or user id print as "null", so
        // an event without an "event" object reads "Event : null, ...".
        return "Event : " + mEventName
                + ", Identifier : " + mIdentifier
                + (TextUtils.isEmpty(mState) ? "" : ", State : " + mState)
                + ", UserId : " + mUserId
                + ", Timestamp : " + mEventTimestamp
                + "(Date : " + TimeUtils.formatDate(mEventTimestamp * 1000) + ")"
                + (mMetadata == null ? "" : mMetadata.toString());
    }

    /**
     * Inner, not static, so it can only be created through an enclosing LorvivelEvent instance.
     */
    public class Metadata {

        private PlaceMetadata from;
        private PlaceMetadata to;
        private String by;

        public Metadata(JSONObject jsonMetadata) {
            if (jsonMetadata != null) {
                // Both places are created whenever the metadata object exists, even if "from" or
                // "to" is missing; such a place has null strings and zero coordinates, and its
                // toString returns null.
                from = new PlaceMetadata(jsonMetadata.optJSONObject("from"));
                to = new PlaceMetadata(jsonMetadata.optJSONObject("to"));
                by = jsonMetadata.optString("by");
            }
        }

        public PlaceMetadata getFrom() {
            return from;
        }

        public PlaceMetadata getTo() {
            return to;
        }

        public String getBy() {
            return by;
        }

        public String toString() {
            String fromText = from == null ? null : from.toString();
            String toText = to == null ? null : to.toString();

            String ret;

            ret = (TextUtils.isEmpty(fromText) ? "" : " From : " + fromText);
            ret += (TextUtils.isEmpty(toText) ? "" : " To : " + toText);
            // Each part is added only when its text is non-empty, so a metadata object with only
            // "by" set gives " Metadata :  By : " plus that value.
            ret += (TextUtils.isEmpty(by) ? "" : " By : " + by);

            // Returns "" when no part is present, so LorvivelEvent.toString appends nothing.
            return TextUtils.isEmpty(ret) ? "" : " Metadata : " + ret;
        }

        public class PlaceMetadata {

            private String nodeId;
            private String name;
            private double latitude;
            private double longitude;

            public PlaceMetadata(JSONObject jsonPlaceMetadata) {

                if (jsonPlaceMetadata != null) {
                    nodeId = jsonPlaceMetadata.optString("nodeId");
                    name = jsonPlaceMetadata.optString("nodeName");
                    JSONObject jsonLocation = jsonPlaceMetadata.optJSONObject("location");
                    if (jsonLocation != null) {
                        // optDouble without a fallback gives NaN for a missing key, and a NaN
                        // coordinate is not equal to 0 in the check in toString.
                        latitude = jsonLocation.optDouble("lat");
                        longitude = jsonLocation.optDouble("lon");
                    }
                }

            }

            public double getLatitude() {
                return latitude;
            }

            public double getLongitude() {
                return longitude;
            }

            public String getNodeId() {
                return nodeId;
            }

            public String getName() {
                return name;
            }

            public String toString() {
                // A place counts as empty only when all four values are unset, so a place at
                // exactly 0,0 with no name or node id also returns null.
                if (TextUtils.isEmpty(name) && TextUtils.isEmpty(nodeId) && latitude == 0 && longitude == 0)
                    return null;
                // The name is left out when empty, but nodeId is always printed; name "Hall",
                // nodeId "7", latitude 1.5, longitude 2 gives "name :Hall nodeId:7 latitude :1.5
                // longitude :2.0".
                return (TextUtils.isEmpty(name) ? "" : "name :" + name) +
                        " nodeId:" + nodeId + " latitude :" + latitude + " longitude :" + longitude;
            }

        }
    }
}
