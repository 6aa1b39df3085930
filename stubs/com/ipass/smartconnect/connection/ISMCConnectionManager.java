/*
 * Stand-in for the iPass SmartConnect SDK's connection manager interface, which no registry serves:
 * the members the app calls. SMCConnectionManager implements it over Android's WifiManager.
 */
package com.ipass.smartconnect.connection;

import com.ipass.smartconnect.SMCException;

public interface ISMCConnectionManager {
    void enableAutoConnect(boolean enable);

    boolean isAutoConnectEnabled();

    void setMinimumRankingThreshold(int rank);

    int getWiFiState();

    SMCConnectionState getConnectionState();

    SMCNetworkList getNetworks() throws SMCException;

    void connect(SMCWiFiNetwork network) throws SMCException;

    void startScanForNetworks();

    void resetCaptchaPollingTime();

    void registerConnectionStatusListener(SMCConnectionManager.ISMCConnectionListener listener);

    void removeConnectionListener(SMCConnectionManager.ISMCConnectionListener listener);

    void registerNetworksListener(SMCConnectionManager.ISMCNetworksListener listener);

    void registerWifiStateListener(SMCConnectionManager.ISMCWifiStateListener listener);

    void registerSignalLevelListener(SMCConnectionManager.ISMCSignalLevelListener listener);
}
