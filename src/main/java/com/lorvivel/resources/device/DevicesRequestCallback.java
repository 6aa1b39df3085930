package com.lorvivel.resources.device;

import java.util.ArrayList;

/**
 * The answer of LorvivelApiClient.getKnownDevices: the devices the server knows, or an error code
 * (1: the server refused or could not be reached).
 */
public interface DevicesRequestCallback {
    void onSuccess(ArrayList<Device> devices);

    void onFailure(int errorCode);
}
