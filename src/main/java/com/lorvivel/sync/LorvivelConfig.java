package com.lorvivel.sync;

/**
 * The Lorvivel configuration
 * @hide
 */
public class LorvivelConfig {
    /**
     * Delays are in milliseconds, e.g. 1 * 60 * 1000 = 60000. delayMedium and delayLong are both
     * 600000.
     */
    public long delayShort = 1 * 60 * 1000l;
    public long delayMedium = 10 * 60 * 1000l;
    public long delayLong = 10 * 60 * 1000l;
    public long delay25Min = 25 * 60 * 1000l;
    public long delay1Hour = 3600 * 1000l;

    public boolean wifiScanEnabled = true;
    public boolean sensorsEnabled = true;
    public boolean ratatouilleEnabled = true;
    public boolean geolocationEnabled = true;


    public String configKey;

    /** The host app's name, sent with the data it collects. */
    public String appName;
    public long locationInterval = delayMedium;
    public long activityRecognitionInterval = delayShort;
    /** Locations older than this may be pruned. */
    public long oldestLocationAgeLimit = 24 * 3600 * 1000l;

    public LorvivelConfig() {
    }




}
