/*
 * Stand-in for the Ratatouille engine's Wi-Fi router channel data (the maker's native library, not
 * served): one router, alone (Router channel) or in a scan (VisibleAccessPoints channel).
 * JSON fields: bssid, ssid, connected, rssi, timestamp (seconds).
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONObject;

public class RouterChannelData extends ChannelData {
    private final String bssid;
    private final String ssid;
    private final boolean connected;
    private final int rssi;
    private final long timestamp;

    public RouterChannelData(String bssid, String ssid, boolean connected, int rssi, long timestampSeconds) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.connected = connected;
        this.rssi = rssi;
        this.timestamp = timestampSeconds;
    }

    @Override
    public JSONObject toJson() {
        return json("bssid", bssid, "ssid", ssid, "connected", connected, "rssi", rssi, "timestamp", timestamp);
    }
}
