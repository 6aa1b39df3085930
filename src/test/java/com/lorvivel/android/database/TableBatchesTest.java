/*
 * Tests the data collection tables: rows are inserted, read as a batch with a start and end time
 * in seconds, and then that range is deleted or marked synced so the next read skips it. Other
 * tests check that a batch ending on a shared timestamp takes every row at that time, that old
 * Bluetooth sightings are pruned, that log entries reach the logs table, that a database which
 * cannot be opened yields null, and that older database versions are upgraded with their rows
 * kept. Each test resets the SDK first and grants the Bluetooth connect permission.
 */
package com.lorvivel.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.DataBatch;
import com.lorvivel.sync.RecognizedActivity;
import com.lorvivel.sync.EventLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/**
 * The collection tables hand their rows to the sync commands as batches and delete (or mark) the
 * batch's range once the server has them.
 */
@RunWith(RobolectricTestRunner.class)
public class TableBatchesTest {

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.reset();
        // Granted before any Bluetooth device object is created or stored.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Gets a remote device for the given address from the default adapter, to feed the detections
     * table.
     */
    private BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    @Test
    public void batchHoldsEveryRowOfItsRangeAndDeletingTheRangeRemovesThem() throws Exception {
        BluetoothDetectedDeviceTable detections = BluetoothDetectedDeviceTable.getInstance();
        long t = 1700000000000L;
        // two devices seen in the same second, one a little later
        detections.insertDevice(app, t, -40, device("00:11:22:33:44:01"));
        detections.insertDevice(app, t + 300, -50, device("00:11:22:33:44:02"));
        detections.insertDevice(app, t + 5000, -60, device("00:11:22:33:44:03"));
        // The batch times are in seconds: t/1000 for the first row and t/1000 + 5 for the row 5000
        // ms later.
        DataBatch batch = detections.readBatch(app, Consts.SyncSource.Ble);
        assertEquals(3, batch.data.length());
        assertEquals(t / 1000, batch.startTime);
        assertEquals(t / 1000 + 5, batch.endTime);
        // Every row carries the name of the sync source passed to readBatch.
        assertEquals("Ble", batch.data.getJSONObject(0).getString("syncSource"));
        // The delete covers both ends of the range, so all three rows go and the next read gives
        // null.
        detections.deleteRange(app, batch.startTime, batch.endTime);
        assertNull(detections.readBatch(app, Consts.SyncSource.Ble));

        StepsLoggingTable steps = StepsLoggingTable.getInstance();
        // 60000 × 100 ms is 6,000,000 ms, stored as timestamp 6000 in seconds; two rows share that
        // minute and a third sits at 6060.
        steps.insertSteps(app, 60000L * 100, 10, 0);
        steps.insertSteps(app, 60000L * 100, 5, 0);
        steps.insertSteps(app, 60000L * 101, 7, 1);
        batch = steps.readBatch(app, null);
        assertEquals(3, batch.data.length());
        assertEquals(6000, batch.data.getJSONObject(0).getLong("timestamp"));
        // Deleting the range 6000 to 6000 removes both rows at that time and keeps the 7-step row
        // at 6060.
        steps.deleteRange(app, batch.startTime, batch.startTime);
        batch = steps.readBatch(app, null);
        assertEquals(1, batch.data.length());
        assertEquals(7, batch.data.getJSONObject(0).getInt("steps"));

        MiscEventTable misc = MiscEventTable.getInstance();
        // The screen events are summarised together under s_screen_states and the pressure reading
        // under s_pressures, all at time 100.
        misc.insertEventAt("SCREEN_ON", null, app, 100);
        misc.insertEventAt("SCREEN_OFF", null, app, 100);
        misc.insertEventAt("pressure", new JSONObject().put("hPa", 1013), app, 100);
        Map<String, DataBatch> summaries = misc.getSummaries(app);
        assertEquals(2, summaries.get("s_screen_states").data.length());
        assertEquals(1013, summaries.get("s_pressures").data.getJSONObject(0).getJSONObject("event_value").getInt("hPa"));
        // Deleting is limited to one summary name, so the pressure row at the same time survives.
        misc.deleteInRange(app, "s_screen_states", 100, 100);
        summaries = misc.getSummaries(app);
        assertFalse(summaries.containsKey("s_screen_states"));
        assertTrue(summaries.containsKey("s_pressures"));
    }

    @Test
    public void aFullBatchAlsoHoldsTheRowsSharingItsLastTimestamp() {
        // three rows to a timestamp (for the sightings, scans of three devices a minute apart):
        // rows 499 to 501 share one
        BluetoothDetectedDeviceTable detections = BluetoothDetectedDeviceTable.getInstance();
        // All 1,503 inserts below run in one transaction on the SDK's own database handle and are
        // committed together.
        SQLiteDatabase db = DatabaseManager.getInstance(app).getDatabase();
        db.beginTransaction();
        for (int i = 0; i < 501; i++) {
            // i / 3 puts three rows on each minute and i % 3 cycles through three addresses, so
            // rows with i from 498 to 500 share the last timestamp.
            detections.insertDevice(app, 1700000000000L + i / 3 * 60000L, -40, device("00:11:22:33:44:0" + i % 3));
            // Log timestamps are milliseconds and ratatouille timestamps seconds, each advancing
            // by one per group of three rows.
            db.execSQL("insert into logs(timestamp, content) values(" + (1700000000000L + i / 3) + ", 'entry')");
            db.execSQL("insert into ratatouille_logging(timestamp, synced_with_server) values(" + (1700000000L + i / 3) + ", 'no')");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Each reader is expected to give all 501 rows, not to stop partway through the group that
        // shares the last timestamp.
        assertEquals(501, detections.readBatch(app, null).data.length());
        assertEquals(501, LogsTableHandler.getInstance().readRecentLogs(app).length());
        assertEquals(501, RatatouileLoggingTable.getInstance().getUnsynced(app).size());
    }

    @Test
    public void locationsAreReadUntilMarkedSynced() throws Exception {
        LocationsLoggingTableHandler locations = LocationsLoggingTableHandler.getInstance();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(32.1 + i);
            fix.setLongitude(34.8);
            // The two fixes are 60 and 59 seconds old, with latitudes 32.1 and 33.1.
            fix.setTime(now - 60000 + i * 1000);
            locations.insertLocation(app, fix, LocationsLoggingTableHandler.LocationSource.continuous);
        }
        DataBatch batch = locations.readBatch(app, Consts.SyncSource.LocationUpdate);
        assertEquals(2, batch.data.length());
        JSONObject first = batch.data.getJSONObject(0);
        assertEquals(32.1, first.getDouble("lat"), 1e-9);
        // The stored millisecond time comes back in seconds.
        assertEquals((now - 60000) / 1000, first.getLong("timestamp"));
        assertEquals("continuous", first.getString("source"));
        // The rows are marked rather than deleted, and once marked, readBatch returns null.
        locations.markSynced(app, batch.startTime, batch.endTime);
        assertNull(locations.readBatch(app, Consts.SyncSource.LocationUpdate));
    }

    @Test
    public void oldBluetoothDetectionsArePrunedAndActivitiesKept() throws Exception {
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
        BluetoothDetectedDeviceTable detections = BluetoothDetectedDeviceTable.getInstance();
        detections.insertDevice(app, threeDaysAgo, -40, device("00:11:22:33:44:01"));
        detections.insertDevice(app, System.currentTimeMillis(), -50, device("00:11:22:33:44:02"));
        RecognizedActivity walking = new RecognizedActivity(app, DetectedActivity.WALKING, 80, "google");
        walking.timestamp = threeDaysAgo;
        ActivityRecognitionTable.getInstance().insertActivity(app, walking);

        // Only the sighting from three days ago goes; the activity of the same age in its own
        // table is kept.
        detections.deleteOldDetections(app);

        JSONArray left = detections.readBatch(app, null).data;
        assertEquals(1, left.length());
        assertEquals("00:11:22:33:44:02", left.getJSONObject(0).getString("address"));
        // The activity is still counted among the unsynced ones after the prune.
        assertEquals(1, ActivityRecognitionTable.getInstance().getUnsyncedActivities(app).size());
    }

    @Test
    public void logEntriesReachTheLogsTableAndAFailedOpenDoesNotRecurse() throws Exception {
        EventLogger.getInstance(app).log("Info", "first");
        EventLogger.getInstance(app).log("stepsService", "second", LogsTableHandler.Category.Steps);
        JSONArray logs = LogsTableHandler.getInstance().readRecentLogs(app);
        assertEquals(2, logs.length());
        // Entries read back oldest first, so index 1 is the second one, logged with the Steps
        // category.
        assertEquals("Steps", logs.getJSONObject(1).getString("category"));
        assertEquals("second", logs.getJSONObject(1).getString("content"));
        // The JSON array just read names the rows to delete.
        LogsTableHandler.getInstance().deleteBatch(app, logs);
        assertEquals(0, LogsTableHandler.getInstance().readRecentLogs(app).length());

        // a directory where the database file should be: opening fails and is logged
        app = SdkTestSupport.reset();
        File path = app.getDatabasePath("lorvivel.db");
        // The database file is removed so that mkdirs can put a directory at the same path.
        app.deleteDatabase("lorvivel.db");
        assertTrue(path.mkdirs());
        // Opening the database over a directory fails and getDatabase returns null instead of
        // throwing.
        assertNull(DatabaseManager.getInstance(app).getDatabase());
        // The test passes only if this call returns after the failed open.
        EventLogger.getInstance(app).log("Info", "still fine");
    }

    @Test
    public void olderDatabasesAreUpgradedKeepingTheirRows() {
        // a database stored at version 15: the tables the later steps alter, before their columns
        File path = app.getDatabasePath("lorvivel.db");
        // The databases directory is created because the SDK has not opened anything yet in this
        // fresh application.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table recognition(id integer primary key autoincrement, timestamp integer)");
        old.execSQL("create table bluetooth_detected_devices(id integer primary key autoincrement, timestamp integer)");
        old.execSQL("create table nodes(id integer primary key autoincrement, lorvivel_id text)");
        old.execSQL("create table table_feedbacks_history(id integer primary key autoincrement, timestamp integer)");
        old.execSQL("insert into table_feedbacks_history(timestamp) values(5)");
        // Setting version 15 makes the SDK's open run every upgrade step from 15 onward.
        old.setVersion(15);
        old.close();
        SQLiteDatabase db = DatabaseManager.getInstance(app).getDatabase();
        assertEquals(79, db.getVersion());
        // The row stored before the upgrade now has request_id set to 'none'.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "table_feedbacks_history", "request_id = 'none'"));

        // stored at 78, the current tables: the next version keeps notifications and subscriptions
        db.execSQL("insert into notifications_history_table(lorvivel_id) values('n1')");
        db.execSQL("insert into subscriptions(lorvivel_id) values('s1')");
        // Closing and resetting makes the next getDatabase open the file anew and run the single
        // step from 78 to 79.
        db.setVersion(78);
        db.close();
        app = SdkTestSupport.reset();
        db = DatabaseManager.getInstance(app).getDatabase();
        assertEquals(79, db.getVersion());
        // The rows in both tables survive that step.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "notifications_history_table"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "subscriptions"));
    }
}
