/*
 * Shared constants for the app: an intent extra key, service action names, enums for sync sources,
 * picker state and state alerts, and delays in milliseconds from which the upload and channel-sync
 * intervals are built.
 */
package com.lorvivel.android.consts;

import java.io.Serializable;

public class Consts {

    public static String extraType = "com.lorvivel.android.EXTRA_TYPE";

    public enum Source{
        continuous,
        onChange;
    }

    public static final class ServiceActions{

        public static String startServiceName = "StartService";
        public static String onStartCommandServiceName = "OnStartCommandService";
        public static String destroyServiceName = "DestroyService";
    }

    public enum LorvivelStateAlert {
        None,
        Permission,
        Sensor,
    }

    public enum PickersCookie {
        None,
        UpdatePerson,
        UpdatePlaceFromFreeLabel,
        NewPlace
    }

    public enum SyncSource implements Serializable {
        NotDefined,
        AppGoesToTheForeground,
        Ble,
        DataSyncJobService,
        SyncSecondaryCollections,
        WakeUp,
        EventDetectedLocally,
        SyncDataAfterEvent,
        GeofenceEvent,
        LocationUpdate,
        ActivityRecognitionFlushPreviousMinuteBatch,
        SyncCollectedLocationsAndActivities,
        SyncAirplaneModeNotActive,
        PowerConnected,
        RatatouillePostChannelsRequest,
        SyncRatatouilleLoggingCommand,
        EnterDeviceIdle,
        ExitDeviceIdle,
        ActivityRecognitionEvent,
        ApiServices,
        NightSyncJob,
        Authentication,
        RetryAfterNetworkConnection,
        ErrorCantExtractSource,
    }

    public enum PickersSelection {
        People,
        Places,
        Activities,
        Services,
        Account,
        Date,
        Time,
        Name,
        None,
        NodeWasAddedAndLabeled,
    }

    /**
     * All delays are in milliseconds. Each product fits in an int before it is widened to long;
     * for example, 8*60*60*1000 is 28,800,000.
     */
    public static long delay25Min = 25*60*1000;
    public static long delay3Hours = 3*60*60*1000;
    public static long delay8Hours = 8*60*60*1000;
    public static long delay1Minute = 60*1000;
    public static long delay15Minutes = 15*60*1000;

    /** Secondary collections are uploaded at most once in this time, */
    public static long MIN_UPLOAD_INTERVAL = delay3Hours;
    /** and after this time whatever the power and Wi-Fi state. */
    public static long FORCED_UPLOAD_INTERVAL = delay8Hours;
    /**
     * Two minutes, that is 2*60*1000 = 120,000 ms.
     */
    public static long MIN_CHANNELS_SYNC_INTERVAL = 2*60*1000;
}
