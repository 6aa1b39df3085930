package com.lorvivel.sync;

import com.lorvivel.resources.device.Device;

/**
 * A device picker that offers one device, by its name.
 */
public class DeviceNamePickerRequest extends DevicePickerRequest {

    public final String deviceName;

    public DeviceNamePickerRequest(String appUid, String deviceName) {
        super(appUid);
        this.deviceName = deviceName;
    }

    @Override
    protected boolean offers(Device device) {
        return deviceName.equalsIgnoreCase(device.getName());
    }
}
