/*
 * Stand-in for the iPass SmartConnect SDK's connection state, which no registry serves.
 */
package com.ipass.smartconnect.connection;

public class SMCConnectionState {
    private final int status;
    private final int error;
    private final SMCNetwork network;
    private final int mode;

    SMCConnectionState(int status, int error, SMCNetwork network, int mode) {
        this.status = status;
        this.error = error;
        this.network = network;
        this.mode = mode;
    }

    public int getConnectionStatusCode() {
        return status;
    }

    public int getConnectionErrorCode() {
        return error;
    }

    public SMCNetwork getActiveNetwork() {
        return network;
    }

    public int getConnectionMode() {
        return mode;
    }
}
