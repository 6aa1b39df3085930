/*
 * Stand-in for the Ratatouille engine's channel data (the maker's native library, not served): the
 * common type of the data handed to Ratatouille.updateChannelData. Its JSON form is what the
 * engine keeps, persists and reads its rules against.
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChannelData {

    public abstract JSONObject toJson();

    static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            try {
                json.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
            } catch (JSONException e) {
                // a value JSON can't hold (NaN) is left out
            }
        }
        return json;
    }
}
