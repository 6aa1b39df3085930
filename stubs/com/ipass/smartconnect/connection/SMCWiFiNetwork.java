/*
 * Stand-in for the iPass SmartConnect SDK's Wi-Fi network, which no registry serves: one network of
 * the device's Wi-Fi scan. The hotspot service's own networks are those whose SSID starts with
 * "Free_" (as in the stand-in maps server's hotspot data); the service logs the user in to them, an
 * open one through its login (captcha) page, an 802.1X (EAP) one with the user's account: premium.
 * Other networks are open or need a key, as their scan capabilities say.
 */
package com.ipass.smartconnect.connection;

public class SMCWiFiNetwork extends SMCNetwork {
    static final String SERVICE_PREFIX = "Free_";
    private static final String SECURED = ".*(WEP|WPA|SAE|EAP|PSK).*";

    private final String ssid;
    private final int rssi;
    private final String capabilities;
    int status = SMCConnectionManager.OFFLINE;
    String captchaUrl;

    SMCWiFiNetwork(String ssid, int rssi, String capabilities) {
        this.ssid = ssid;
        this.rssi = rssi;
        this.capabilities = capabilities == null ? "" : capabilities;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isIpassNetwork() {
        return ssid.startsWith(SERVICE_PREFIX);
    }

    /** IPASS_PREMIUM, IPASS_FREE (the service's networks), SECURED (needs a key) or OPEN. */
    public String getAccessType() {
        if (isIpassNetwork()) return capabilities.contains("EAP") ? "IPASS_PREMIUM" : "IPASS_FREE";
        return needsKey() ? "SECURED" : "OPEN";
    }

    boolean needsKey() {
        return !isIpassNetwork() && capabilities.matches(SECURED);
    }

    /** How sure the SDK is that it can log in here: 5 for the service's networks, else 0. */
    public int getConfidence() {
        return isIpassNetwork() ? 5 : 0;
    }

    /** Signal quality in percent: -100 dBm or less is 0, -50 dBm or more is 100. */
    int rank() {
        return Math.max(0, Math.min(100, 2 * (rssi + 100)));
    }

    /** Signal bars, 0 to 4. */
    public int getUiSignalLevel() {
        return Math.min(4, rank() / 20);
    }

    public int getConnectionStatus() {
        return status;
    }

    public String getCaptchaUrl() {
        return captchaUrl;
    }
}
