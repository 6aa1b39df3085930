/*
 * Stand-in for the Ratatouille engine's charger channel data (the maker's native library, not
 * served). JSON fields: charging, level, plugType (RatatouilleTracker passes 0 for both ints).
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONObject;

public class ChargerChannelData extends ChannelData {
    private final boolean charging;
    private final int level;
    private final int plugType;

    public ChargerChannelData(boolean charging, int level, int plugType) {
        this.charging = charging;
        this.level = level;
        this.plugType = plugType;
    }

    @Override
    public JSONObject toJson() {
        return json("charging", charging, "level", level, "plugType", plugType);
    }
}
