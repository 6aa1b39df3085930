package com.lorvivel.sync;

import android.content.Context;

import com.lorvivel.android.object.LocationImpl;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationEventObject extends LorvivelEventObject {
    /**
     * Never null. It stays empty when the JSON has no "geolocation" array.
     */
    private ArrayList<LocationImpl> locations = new ArrayList<>();

    public GeolocationEventObject(Context context, JSONObject json, boolean fromHistory) {
        super(context, json, fromHistory);

        JSONArray geolocations = json.optJSONArray("geolocation");
        if (geolocations != null) {

            // A malformed location is skipped and the rest are still read.
            for (int i = 0; i < geolocations.length(); ++i) {
                try {
                    this.locations.add(LocationImpl.fromJson(geolocations.getJSONObject(i)));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        // "geolocation" is written only when there are locations. Its absence reads back as an
        // empty list, so a round trip is preserved.
        if (this.locations.size() != 0) {
            JSONArray jsonLocations = new JSONArray();
            Iterator<LocationImpl> iterator = this.locations.iterator();

            while (iterator.hasNext()) {
                LocationImpl location = iterator.next();
                jsonLocations.put(location.toJson());
            }

            try {
                json.put("geolocation", jsonLocations);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return json;
    }


}
