/*
 * Stand-in for the iPass SmartConnect SDK's mobile network, which no registry serves: the device's
 * active mobile data connection as Android reports it.
 */
package com.ipass.smartconnect.connection;

public class SMCMobileNetwork extends SMCNetwork {
    private final String typeStr;
    private final String operator;

    SMCMobileNetwork(String typeStr, String operator) {
        this.typeStr = typeStr;
        this.operator = operator;
    }

    public String getNetworkTypeStr() {
        return typeStr;
    }

    /** The operator's code (MCC+MNC); the stand-in reads no cell location. */
    public String getCellId() {
        return operator;
    }
}
