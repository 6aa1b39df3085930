package com.lorvivel.sync;

import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;

import java.util.ArrayList;

/**
 * A device picker that offers the devices having each of the given capabilities (by name).
 */
public class DeviceCapabilitiesPickerRequest extends DevicePickerRequest {

    public final ArrayList<String> capabilities;

    public DeviceCapabilitiesPickerRequest(String appUid, ArrayList<String> capabilities) {
        super(appUid);
        this.capabilities = capabilities;
    }

    @Override
    protected boolean offers(Device device) {
        ArrayList<String> names = new ArrayList<>();
        for (Capability capability : device.getCapabilities()) {
            names.add(capability.getName());
        }
        return names.containsAll(capabilities);
    }
}
