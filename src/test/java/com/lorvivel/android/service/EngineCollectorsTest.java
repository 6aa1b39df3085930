/*
 * Exercises the collectors whose output lands both in SDK tables and in the event engine's channel
 * snapshot. These cover location fixes and the watchdog, on-demand fixes, server geofences,
 * activity recognition, steps, Wi-Fi scans, misc events and the morning wake-up. setUp nulls
 * static singletons, sets the battery to 80 of 100 and sets a default zone in which local time
 * reads 14:30. tearDown puts the zone back. Helpers build system-style intents, run IntentService
 * work synchronously, consume the shadow's recorded start requests and read the newest engine
 * snapshot. Because next and command consume the start queue, they must be called in the order the
 * requests were made.
 */
package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.database.ActivityRecognitionTable;
import com.lorvivel.android.database.DatabaseManager;
import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.database.MiscEventTable;
import com.lorvivel.android.database.RatatouileEventsTable;
import com.lorvivel.android.database.StepsLoggingTable;
import com.lorvivel.android.database.VisibleAccessPointsTable;
import com.lorvivel.android.object.DataBatch;
import com.lorvivel.android.object.wakeup.WakeUpActivityHandler;
import com.lorvivel.android.service.activity.ActivityRecognitionIntentService;
import com.lorvivel.android.service.activity.ActivityRecognitionTimerService;
import com.lorvivel.android.service.location.LocationUpdatesIntentService;
import com.lorvivel.android.service.stepdetection.CustomStepDetectorService;
import com.lorvivel.android.service.stepdetection.CustomStepDetectorServiceWithWakelock;
import com.lorvivel.gms.ActivityRecognizer;
import com.lorvivel.gms.GeofenceManager;
import com.lorvivel.gms.LocationUpdateManager;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.CommandFactory;
import com.lorvivel.sync.GetExactLocationCommand;
import com.lorvivel.sync.LocationNotifier;
import com.lorvivel.sync.LocationRegistrationCommand;
import com.lorvivel.sync.PostEventCommand;
import com.lorvivel.sync.RatatouilleTracker;
import com.lorvivel.sync.ServiceRestarterAlarm;
import com.lorvivel.sync.StartWifiScanCommand;
import com.lorvivel.sync.WifiScanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.SdkBackend;

/**
 * The collectors that feed both the SDK's tables and the event engine's channels, each run from
 * the Android input (or Play services' hand-over) that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCollectorsTest {

    /**
     * Zone in effect when the class loads. It is restored after each test because atLocalHour
     * changes the JVM-wide default.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.reset();
        // These static singletons are nulled after the reset and before any collector calls
        // getInstance, so each test builds fresh instances.
        field(RatatouilleTracker.class, "instance").set(null, null);
        field(WifiScanner.class, "instance").set(null, null);
        field(WakeUpActivityHandler.class, "instance").set(null, null);
        field(LocationUpdateManager.class, "instances").set(null, null);
        field(ActivityRecognizer.class, "apiClient").set(null, null);
        AuthManager.getInstance(app).setSdkToken("sdk-token");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Sticky battery intent at level 80 with scale 100, so any reader of the battery level
        // sees 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Default local time is 14:30. The wake-up test moves it to 8:30.
        atLocalHour(14);
        // Drops start requests made during setup so next and command see only those made by the
        // test.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void fixesAreStoredAndFedAndTheWatchdogRestartsOnlyAStaleLocation() throws Exception {
        // Wall-clock base for the fixes. One fix is 1 s older, and a later one is 26 min older.
        long now = System.currentTimeMillis();
        handle(LocationUpdatesIntentService.class, fix(32.0853, 34.7818, 20, now - 1000));
        // The second fix is 80 m accurate against 20 m for the first, and it is also the newer
        // one.
        handle(LocationUpdatesIntentService.class, fix(32.0790, 34.7806, 80, now));
        // Both fixes are stored regardless of accuracy.
        assertEquals(2, LocationsLoggingTableHandler.getInstance().readBatch(app, null).data.length());
        // The later fix becomes the stored location, with latitude 32.0790.
        assertEquals(32.0790, LocationUpdatesIntentService.getStoredLocation(app).latitude, 1e-9);
        assertEquals(32.0790, channel("Location").getDouble("latitude"), 1e-9);
        // only the fix accurate to 50 m reaches the listeners
        assertEquals(1, broadcasts("com.lorvivel.android.location.ACTION_LOCATION_CHANGED"));

        // a fresh stored fix: the watchdog leaves location alone
        Robolectric.buildService(ActivityLocationWatchdogJobService.class).create().get().onStartJob(null);
        // With a fresh stored fix, the watchdog requests no command 21. command returns null once
        // the start queue is exhausted.
        assertNull(command(21));
        // a stale one: it asks LorvivelService to restart location (command 21)
        handle(LocationUpdatesIntentService.class, fix(32.1, 34.8, 10, now - 26 * 60 * 1000));
        Robolectric.buildService(ActivityLocationWatchdogJobService.class).create().get().onStartJob(null);
        Intent restart = command(21);
        assertNotNull(restart);

        // command 21 connects balanced-power updates; Play services hands over the connection
        // and a fix, which goes through the owner of the client into the location table
        LorvivelService service = Robolectric.setupService(LorvivelService.class);
        ServiceRestarterAlarm restarter = new ServiceRestarterAlarm(service, restart);
        restarter.onStart();
        // The restarter's location client is read from its private field to drive the connection
        // callbacks.
        LocationUpdateManager manager = (LocationUpdateManager) field(ServiceRestarterAlarm.class, "locationClient").get(restarter);
        // Simulates Play services completing the connection, which starts the balanced-power
        // updates.
        manager.onConnected(null);
        manager.onLocationChanged(at(32.2, 34.9, 15, now));
        // The fix comes back as a start request of the location service and carries its source as
        // a serializable extra.
        Intent continuous = next(LocationUpdatesIntentService.class);
        assertEquals(LocationsLoggingTableHandler.LocationSource.continuous, continuous.getSerializableExtra("LOCATION_UPDATE_SOURCE"));
        handle(LocationUpdatesIntentService.class, continuous);
        // Four rows: the two early fixes, the stale one, and the continuous one.
        assertEquals(4, LocationsLoggingTableHandler.getInstance().readBatch(app, null).data.length());
        assertEquals(32.2, LocationUpdatesIntentService.getStoredLocation(app).latitude, 1e-9);
    }

    @Test
    public void anExactFixAskedForIsStoredAsOnDemand() throws Exception {
        // A high-accuracy request results in a LorvivelService start with command 28, which is
        // taken below.
        LocationNotifier.getInstance().requestLocation(app, BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY);
        GetExactLocationCommand exact = new GetExactLocationCommand(Robolectric.setupService(LorvivelService.class), command(28));
        exact.onStart();
        // Drives the command's own location client through connection and one 5 m fix.
        LocationUpdateManager manager = (LocationUpdateManager) field(GetExactLocationCommand.class, "locationClient").get(exact);
        manager.onConnected(null);
        manager.onLocationChanged(at(32.0853, 34.7818, 5, System.currentTimeMillis()));
        Intent onDemand = next(LocationUpdatesIntentService.class);
        assertEquals(LocationsLoggingTableHandler.LocationSource.onDemand, onDemand.getSerializableExtra("LOCATION_UPDATE_SOURCE"));
        handle(LocationUpdatesIntentService.class, onDemand);
        // Only the single on-demand fix is stored.
        assertEquals(1, LocationsLoggingTableHandler.getInstance().readBatch(app, null).data.length());
    }

    @Test
    public void placesFromTheServerBecomeGeofencesAndATransitionsFixIsStored() throws Exception {
        LorvivelService service = Robolectric.setupService(LorvivelService.class);
        // Command code 22 is passed in the extra the command factory reads.
        LocationRegistrationCommand command = new LocationRegistrationCommand(service, new Intent().putExtra("com.lorvivel.android.EXTRA_COMMAND", 22));
        // and the same command as stored while offline, restored for its retry
        LocationRegistrationCommand restored = (LocationRegistrationCommand) CommandFactory.fromJson(service, command.toJson());
        for (LocationRegistrationCommand each : new LocationRegistrationCommand[]{command, restored}) {
            each.execute();
            Object geofenceManager = field(LocationRegistrationCommand.class, "locationTracker").get(each);
            List<Geofence> geofences = null;
            // Geofences are filled off the test thread. The loop polls up to 500 times, idling the
            // main looper and sleeping 20 ms each time (at most about 10 s), until
            // pendingGeofences is set.
            for (int i = 0; i < 500 && geofences == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                geofences = (List<Geofence>) field(GeofenceManager.class, "pendingGeofences").get(geofenceManager);
                Thread.sleep(20);
            }
            // Three places from the server give three geofences.
            assertEquals(3, geofences.size());
            // A request id is the longitude followed by the latitude as text. For example, 34.7818
            // and 32.0853 give "34.781832.0853".
            assertEquals("34.781832.0853", geofences.get(0).getRequestId());
        }

        // Play services reports leaving a place, with the fix that triggered it
        Location where = at(32.0853, 34.7818, 30, System.currentTimeMillis());
        // The extras carry the transition type and the triggering location under the keys Play
        // services uses.
        handle(GeofenceIntentService.class, new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where));
        // The geofence service forwards its fix as a start of the location service, which is
        // handled here.
        handle(LocationUpdatesIntentService.class, next(LocationUpdatesIntentService.class));
        assertEquals(1, LocationsLoggingTableHandler.getInstance().readBatch(app, null).data.length());
    }

    @Test
    public void aMinutesActivitiesAreConsolidatedIntoTheRecognitionTable() throws Exception {
        // Three results in one minute: walking at 60, in vehicle at 70, then walking at 90.
        handle(ActivityRecognitionIntentService.class, activity(DetectedActivity.WALKING, 60));
        handle(ActivityRecognitionIntentService.class, activity(DetectedActivity.IN_VEHICLE, 70));
        handle(ActivityRecognitionIntentService.class, activity(DetectedActivity.WALKING, 90));
        // each result starts the minute timer, which then asks for the flush
        assertNotNull(next(ActivityRecognitionTimerService.class).getStringExtra("ACTIVITY_DATA"));
        // The timer-done flag makes the recognition service flush the minute.
        handle(ActivityRecognitionIntentService.class, new Intent().putExtra("ACTIVITY_TIMER_DONE", true));

        List<com.lorvivel.sync.RecognizedActivity> rows = ActivityRecognitionTable.getInstance().getUnsyncedActivities(app);
        // Two rows from three results. The two walking results merge, and the STILL entries the
        // helper adds produce no row.
        assertEquals(2, rows.size());
        // one row per activity type, with the minute's highest confidence
        assertEquals("in_vehicle", rows.get(0).name);
        assertEquals("walking", rows.get(1).name);
        // Walking keeps 90 over 60, the higher of its two confidences.
        assertEquals(90, rows.get(1).confidence);
        // The channel lists the same two consolidated activities.
        assertEquals(2, channel("ActivityRecognition").getJSONArray("activities").length());
    }

    @Test
    public void stepSensorEventsAreStoredPerMinute() throws Exception {
        // The step-detector feature and sensor are both present, so the service uses the hardware
        // sensor.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(detector);
        // a service that goes before any step leaves no listener behind
        Robolectric.buildService(StepDetectionService.class).create().destroy();
        // Creating and destroying the service with no step event must leave the sensor manager
        // with no listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        StepDetectionService service = Robolectric.buildService(StepDetectionService.class).create().get();
        // the first event sets the sensor clock's offset to the wall clock
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, new float[]{1}).setTimestamp(1000000000L).build());
        long offset = (Long) field(StepDetectionService.class, "timeOffset").get(service);
        // Index of the next whole minute, so every step below falls after now.
        long minute = System.currentTimeMillis() / 60000 + 1;
        int[] stepsPerMinute = {3, 2, 1};
        for (int m = 0; m < stepsPerMinute.length; m++) {
            for (int i = 0; i < stepsPerMinute[m]; i++) {
                // Each step is at its minute's start plus 5 s plus i seconds. For example, m = 0
                // and i = 2 give minute * 60000 + 7000 ms.
                long wall = (minute + m) * 60000 + 5000 + i * 1000;
                // Subtracting the offset turns wall milliseconds back into sensor time.
                // Multiplying by 1000000 turns that into nanoseconds.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, new float[]{1}).setTimestamp((wall - offset) * 1000000).build());
            }
        }
        // (the first event counts as a step too when the step listener gets it after the offset)
        JSONArray rows = StepsLoggingTable.getInstance().readBatch(app, null).data;
        // Rows are read from the end because the first event may add an earlier row.
        JSONObject last = rows.getJSONObject(rows.length() - 1);
        JSONObject before = rows.getJSONObject(rows.length() - 2);
        // A minute is written once a step from a later minute arrives. The 3-step minute and the
        // 2-step minute are stored, and the 1-step minute is still pending. The timestamp is in
        // seconds: minute * 60.
        assertEquals(minute * 60, before.getLong("timestamp"));
        assertEquals(3, before.getInt("steps"));
        assertEquals(2, last.getInt("steps"));
        assertEquals(0, last.getInt("filterApplied"));
        // The channel holds the latest stored minute, which has 2 steps.
        assertEquals(2, channel("MobileSteps").getInt("steps"));
    }

    @Test
    public void customDetectorStepsAreCountedOnceIntoTheirMinute() throws Exception {
        // The high-battery pedometer setting and an accelerometer-only device make the step
        // service start the custom detector.
        AuthManager.getInstance(app).setPedometerHighBatteryUsage(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // no step sensor: the accelerometer detector runs and broadcasts each step
        ServiceController<StepDetectionService> steps = Robolectric.buildService(StepDetectionService.class).create();
        // Built from the start request the step service recorded when it was created.
        Robolectric.buildService(CustomStepDetectorServiceWithWakelock.class, next(CustomStepDetectorServiceWithWakelock.class)).create().startCommand(0, 1);
        // Sensor time in nanoseconds, advanced 200 ms per sample.
        long t = 0;
        for (int step = 0; step < 5; step++) {
            if (step == 3) {
                // Before the fourth step, the window is set to the current minute's start and the
                // service is restarted. A start within the minute stores nothing.
                field(StepDetectionService.class, "stepWindowStart").set(steps.get(), System.currentTimeMillis() / 60000 * 60000);
                steps.startCommand(0, 2);
            }
            // Each step is a rest sample, a peak above gravity, and a dip below it.
            for (float g : new float[]{9.8f, 14f, 9f}) {
                t += 200000000L;
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, g}).setTimestamp(t).build());
            }
            // Runs the posted work so each step's broadcast is sent before the next step.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, broadcasts("com.steps.STEPS_CHANGED"));
        // a start within the minute flushes nothing; once the minute is over the 5 steps are stored
        long minuteStart = (System.currentTimeMillis() / 60000 - 1) * 60000;
        // Moving the window back one whole minute makes the next start treat it as finished and
        // store it.
        field(StepDetectionService.class, "stepWindowStart").set(steps.get(), minuteStart);
        steps.startCommand(0, 3);
        JSONArray rows = StepsLoggingTable.getInstance().readBatch(app, null).data;
        assertEquals(1, rows.length());
        assertEquals(5, rows.getJSONObject(0).getInt("steps"));
        // The row's timestamp is the window start in seconds.
        assertEquals(minuteStart / 1000, rows.getJSONObject(0).getLong("timestamp"));
        // the plain accelerometer detector lets go of the sensor when it goes
        int listeners = shadowOf(sensors).getListeners().size();
        Robolectric.buildService(CustomStepDetectorService.class).create().startCommand(0, 1).destroy();
        assertEquals(listeners, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void wifiScansStoreEveryVisibleAccessPoint() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Two scan results with distinct BSSIDs, one on 2.4 GHz and one on 5 GHz.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "aa:bb:cc:dd:ee:01", "[WPA2]", -50, 2412),
                ShadowScanResult.newInstance("cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -70, 5180)));
        Robolectric.buildService(ScanVisibleAccessPointJobService.class).create().get().onStartJob(null);
        // Built from the request the job recorded and started as start id 1. The following idle
        // delivers the scan results.
        ServiceController<VisibleAccessPointsService> scan = Robolectric.buildService(VisibleAccessPointsService.class, next(VisibleAccessPointsService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, VisibleAccessPointsTable.getInstance().readBatch(app, null).data.length());
        assertEquals(2, channel("VisibleAccessPoints").getJSONArray("accessPoints").length());
        // The scan service stops itself once the results are stored.
        assertTrue(shadowOf(scan.get()).isStoppedBySelf());
        scan.destroy();

        // the scan command runs the same scan through WifiScanner
        new StartWifiScanCommand(Robolectric.setupService(LorvivelService.class), new Intent()).onStart();
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray rows = VisibleAccessPointsTable.getInstance().readBatch(app, null).data;
        // Four rows, two from each scan, so the second scan adds to the table rather than
        // replacing rows.
        assertEquals(4, rows.length());
        assertTrue(rows.toString().contains("aa:bb:cc:dd:ee:02"));
    }

    @Test
    public void screenPowerAndGpsEventsAreMiscEventsOnceEach() throws Exception {
        // The misc-events service is started twice. The single screen row below shows the second
        // start adds no duplicate receiver.
        ServiceController<MiscEventsService> misc = Robolectric.buildService(MiscEventsService.class).create().startCommand(0, 1);
        // started again (as a sticky service is, or by another start request)
        misc.startCommand(0, 2);
        // The GPS listener is built from the start request the misc-events service recorded.
        ServiceController<GPSListenerService> gps = Robolectric.buildService(GPSListenerService.class, next(GPSListenerService.class)).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // plugged value 2 is checked below as stored unchanged in the power-state row.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).putExtra("plugged", 2));
        // another app's GPS use: a status with its satellites, and a fix with an altitude
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Two GPS satellites, of which only the first is marked used in the fix, giving satellites
        // 2 and usedInFix 1.
        location.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 20, 15, 180, true, true, false, false, 0, false, 0).build());
        Location high = at(32.0853, 34.7818, 8, System.currentTimeMillis());
        high.setAltitude(42);
        location.simulateLocation(high);
        shadowOf(Looper.getMainLooper()).idle();

        // Misc events are grouped by summary name, each with its own data batch.
        Map<String, DataBatch> rows = MiscEventTable.getInstance().getSummaries(app);
        assertEquals(1, rows.get("s_screen_states").data.length());
        assertEquals(2, rows.get("s_power_states").data.getJSONObject(0).getJSONObject("event_value").getInt("plugged"));
        JSONObject satellites = rows.get("s_gps_satellites").data.getJSONObject(0).getJSONObject("event_value");
        assertEquals(2, satellites.getInt("satellites"));
        assertEquals(1, satellites.getInt("usedInFix"));
        assertEquals(42, rows.get("s_gps_altitudes").data.getJSONObject(0).getJSONObject("event_value").getDouble("altitude"), 1e-9);
        assertEquals(true, channel("Charger").getBoolean("charging"));
        // Both services are destroyed so that their listeners don't outlive the test.
        misc.destroy();
        gps.destroy();
    }

    @Test
    public void aMorningWakeUpIsReportedOnceADay() throws Exception {
        // Local time is moved to 8:30, inside the morning window this test relies on.
        atLocalHour(8);
        // The backend is loaded so the posted event can be read back from SdkBackend.data.
        SdkBackend.load();
        // Event definition E0033, named userWokeUp, must exist before the wake-up is detected.
        EventDefinitionTable.getInstance().insertDefinition(EventDefinition.fromJson(new JSONObject("{code:'E0033', name:'userWokeUp', lorvivelId:'ed33'}")), app);

        // the first moving activity of the morning is the wake-up: stored, and reported as an event
        handle(ActivityRecognitionIntentService.class, activity(DetectedActivity.WALKING, 80));
        assertEquals(1, ActivityRecognitionTable.getInstance().getUnsyncedActivities(app).size());
        assertEquals(1, RatatouileEventsTable.getInstance().readBatch(app, null).data.length());
        // The wake-up is posted through a LorvivelService start with command 26 that carries the
        // event name.
        Intent post = command(26);
        assertEquals("userWokeUp", post.getStringExtra("com.lorvivel.android.EXTRA_NAME"));
        new PostEventCommand(Robolectric.setupService(LorvivelService.class), post).execute();
        // The post finishes off the test thread. The loop polls up to 500 times at 20 ms until a
        // wake-up time is stored.
        for (int i = 0; i < 500 && AuthManager.getInstance(app).getWakeUpTime() == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("userWokeUp", SdkBackend.data.getAsJsonArray("events").get(0).getAsJsonObject().get("name").getAsString());

        // later that morning: walking again and steps are no second wake-up
        handle(ActivityRecognitionIntentService.class, activity(DetectedActivity.RUNNING, 80));
        // 40 detected steps after the wake-up add no event row and request no second post.
        WakeUpActivityHandler.getInstance().onStepsDetected(app, 40);
        assertEquals(1, RatatouileEventsTable.getInstance().readBatch(app, null).data.length());
        assertNull(command(26));
    }

    // --- Android input as the system or Play services hands it over

    private static Location at(double lat, double lon, float accuracy, long time) {
        // Builds a GPS-provider fix. Its time is the wall time passed in, while its elapsed
        // realtime is always the current clock reading.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static Intent fix(double lat, double lon, float accuracy, long time) {
        // Wraps a fix in the extras the location service reads, with source "test" and a
        // continuous update source.
        return new Intent().putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", at(lat, lon, accuracy, time))
                .putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", "test")
                .putExtra("LOCATION_UPDATE_SOURCE", LocationsLoggingTableHandler.LocationSource.continuous);
    }

    private static Intent activity(int type, int confidence) {
        // The given type and confidence plus STILL with the remainder. For example, walking at 60
        // gives STILL at 40.
        List<DetectedActivity> probable = Arrays.asList(new DetectedActivity(type, confidence), new DetectedActivity(DetectedActivity.STILL, 100 - confidence));
        return new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(probable, System.currentTimeMillis(), SystemClock.elapsedRealtime()));
    }

    /** Runs an IntentService's work for the intent, as its worker thread does. */
    private static void handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        // onHandleIntent is protected on IntentService, so it is looked up there and invoked
        // directly, running on the test thread instead of a worker.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** The next start request of the service class (those before it are dropped). */
    private Intent next(Class<?> type) {
        // Consumes recorded start requests until one targets the class. Returns null once none are
        // left, and the skipped requests are lost.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** The next start request of LorvivelService with the given command code. */
    private Intent command(int code) {
        // Skips LorvivelService starts with other codes, and through next, starts of other
        // services. A missing command extra counts as 0.
        Intent intent;
        do {
            intent = next(LorvivelService.class);
        } while (intent != null && intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", 0) != code);
        return intent;
    }

    private long broadcasts(String action) {
        // Counts every broadcast with this action sent since the test began.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /** The latest data of the engine's channel, from the last snapshot it persisted. */
    private JSONObject channel(String name) throws Exception {
        // Takes the newest snapshot by rowid. At least one row must exist, or getString fails on
        // the empty cursor.
        try (Cursor last = DatabaseManager.getInstance(app).getDatabase().rawQuery("SELECT column_json_bundle FROM ratatouille_logging ORDER BY rowid DESC LIMIT 1", null)) {
            last.moveToFirst();
            return new JSONObject(last.getString(0)).getJSONObject("channels").getJSONObject(name).getJSONObject("data");
        }
    }

    /** Sets the default time zone so that the local time now is hour:30. */
    private static void atLocalHour(int hour) {
        // Milliseconds since the epoch give the minute of day in UTC, from 0 to 1439.
        long minuteOfDay = System.currentTimeMillis() / 60000 % (24 * 60);
        // Wraps the difference into 0 to 1439. For example, UTC 10:00 is minute 600, and hour 14
        // needs 870 - 600 = 270 minutes.
        long offset = ((hour * 60 + 30 - minuteOfDay) % (24 * 60) + 24 * 60) % (24 * 60);
        // Offsets above 12 h are shifted down by a day so they stay within ±12 h. For example,
        // 1000 becomes -440, and then it is converted to milliseconds.
        TimeZone.setDefault(new SimpleTimeZone((int) ((offset > 12 * 60 ? offset - 24 * 60 : offset) * 60000), "Test"));
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Looks up a field declared on the type itself and makes it accessible for reads and
        // writes, including on static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
