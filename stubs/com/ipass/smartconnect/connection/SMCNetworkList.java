/*
 * Stand-in for the iPass SmartConnect SDK's list of networks in range, which no registry serves.
 */
package com.ipass.smartconnect.connection;

import java.util.ArrayList;

public class SMCNetworkList {
    private final ArrayList<SMCWiFiNetwork> networks;

    SMCNetworkList(ArrayList<SMCWiFiNetwork> networks) {
        this.networks = networks;
    }

    public ArrayList<? extends SMCNetwork> getNetworkList() {
        return networks;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (SMCWiFiNetwork net : networks) sb.append(net.getSsid()).append(' ');
        return sb.toString().trim();
    }
}
