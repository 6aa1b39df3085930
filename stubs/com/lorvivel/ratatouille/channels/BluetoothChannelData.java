/*
 * Stand-in for the Ratatouille engine's Bluetooth channel data (the maker's native library, not
 * served). JSON fields: connected, timestamp, deviceName.
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONObject;

public class BluetoothChannelData extends ChannelData {
    private final boolean connected;
    private final long timestamp;
    private final String deviceName;

    public BluetoothChannelData(boolean connected, long timestamp, String deviceName) {
        this.connected = connected;
        this.timestamp = timestamp;
        this.deviceName = deviceName;
    }

    @Override
    public JSONObject toJson() {
        return json("connected", connected, "timestamp", timestamp, "deviceName", deviceName);
    }
}
