/*
 * Drives the Bluetooth, doze, battery-saver, device-state and running-mode collectors under
 * Robolectric. Each is fed shadowed system input the way Android delivers it, and the test then
 * reads back the rows it wrote. Every test starts from SdkTestSupport.reset() and a stored SDK
 * token. A service often records a start request in the shadow application that is then used to
 * build the next service, so the getNextStartedService calls must follow the order in which
 * services were started. Main-looper work is run with idle or idleFor before tables are read,
 * because callbacks are posted there.
 */
package com.lorvivel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.ble.BleDetectionService;
import com.lorvivel.android.database.BluetoothDetectedDeviceTable;
import com.lorvivel.android.database.BluetoothDeviceTable;
import com.lorvivel.android.database.DeviceIdleTable;
import com.lorvivel.android.database.DeviceStateTable;
import com.lorvivel.android.database.MiscEventTable;
import com.lorvivel.android.database.RunningModeTable;
import com.lorvivel.android.service.ble.ScanBleJobService;
import com.lorvivel.sync.AuthManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.UUID;

/**
 * The device collectors that feed only the database: Bluetooth sightings and device details, doze
 * and battery-saver changes, forwarded device-state broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCollectorsTest {

    /**
     * Application from the reset in setUp, shared by every shadow lookup and table read within one
     * test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.reset();
        // Puts an SDK token on the AuthManager singleton before any collector runs.
        AuthManager.getInstance(app).setSdkToken("sdk-token");
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions, so they are granted on the
        // shadow before any scan or connect.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @Test
    public void bleScanStoresEachSightingAndTheDetailsOfANewDevice() throws Exception {
        // The BLE system feature, the enabled flag and the STATE_ON state are all set on shadows
        // before the scan job starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Two remote devices with distinct addresses. The watch is seen twice and the tag once,
        // giving three sightings from two new devices.
        BluetoothDevice watch = adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice tag = adapter.getRemoteDevice("00:11:22:33:44:02");

        // the scan job hands the scan to the detection service
        shadowOf(app).clearStartedServices();
        // The job runs with null parameters. Started services were cleared just before, so the
        // next recorded start is the one this job issues.
        Robolectric.buildService(ScanBleJobService.class).create().get().onStartJob(null);
        // Builds the detection service from the job's recorded intent and delivers it as start id
        // 1.
        ServiceController<BleDetectionService> controller = Robolectric.buildService(BleDetectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Takes the single LE scan callback the service registered. Sightings go through it with
        // RSSI values and an empty scan record.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        callback.onLeScan(watch, -60, new byte[0]);
        callback.onLeScan(watch, -62, new byte[0]);
        callback.onLeScan(tag, -70, new byte[0]);

        // Three sightings of two devices give three rows, so each sighting is stored, including
        // the repeat.
        assertEquals(3, BluetoothDetectedDeviceTable.getInstance().readBatch(app, null).data.length());
        // a connect is queued for each new device behind the running scan, which ends after 8 s
        controller.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Advances main-looper time by 8 seconds so that the scan's end and the queued connect
        // both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // the device's services are discovered
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), 0, 0));
        // Attached to the first GATT the shadow created for the watch, which must already exist,
        // so discovery after connecting finds it.
        shadowOf(shadowOf(watch).getBluetoothGatts().get(0)).addDiscoverableService(service);
        // Reporting a successful connection leads to service discovery. The following idle runs
        // the callbacks that write the device row.
        shadowOf(watch).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        // The stored device JSON holds a services array. Each entry has a service_uuid and a
        // characteristics array of UUID strings.
        JSONArray services = BluetoothDeviceTable.getInstance().getDeviceJson(app, watch.getAddress()).getJSONArray("services");
        assertEquals("0000180f-0000-1000-8000-00805f9b34fb", services.getJSONObject(0).getString("service_uuid"));
        assertEquals("00002a19-0000-1000-8000-00805f9b34fb", services.getJSONObject(0).getJSONArray("characteristics").getString(0));
        // the link goes down after the disconnect, and the connection is closed, so connections don't pile up
        shadowOf(watch).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(shadowOf(watch).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void dozeAndBatterySaverChangesAreStored() throws Exception {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The idle service is started before any power state changes, so that its receivers are
        // registered in time.
        Robolectric.buildService(DeviceIdleService.class).create().startCommand(0, 1);
        // the shadow, as the system does, broadcasts each doze change
        shadowOf(power).setIsDeviceIdleMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(power).setIsDeviceIdleMode(false);
        // The power-save flag is set on the shadow first, and the change broadcast is then sent by
        // hand, so the receiver reads the new mode.
        shadowOf(power).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray idle = DeviceIdleTable.getInstance().readIdleEvents(app, null);
        // Two doze transitions give two idle rows in order. The battery-saver change goes to the
        // device-state table instead.
        assertEquals(2, idle.length());
        // entering doze is stored with the end of the 30 min window, leaving it without one
        assertEquals(true, idle.getJSONObject(0).getBoolean("deviceIdleMode"));
        // Timestamps here are seconds, so the 30 min window adds 1800. For example, a start of
        // 1000 gives an end of 2800.
        assertEquals(idle.getJSONObject(0).getLong("startTimestamp") + 1800, idle.getJSONObject(0).getLong("endTimestamp"));
        assertEquals(false, idle.getJSONObject(1).getBoolean("deviceIdleMode"));
        // An end timestamp of 0 marks a row with no window.
        assertEquals(0, idle.getJSONObject(1).getLong("endTimestamp"));
        JSONObject saver = DeviceStateTable.getInstance().readBatch(app, null).data.getJSONObject(0);
        assertEquals("batterySaver", saver.getString("stateName"));
        assertEquals("on", saver.getString("stateValue"));
    }

    @Test
    public void deviceStateBroadcastsAndTheStateJobAreStored() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A pressure sensor is registered so that the state job's barometer request can be served.
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);
        // the system keeps the battery state as a sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Clears earlier starts so the next recorded request is the receiver's forward.
        shadowOf(app).clearStartedServices();

        // a state broadcast reaches the manifest receiver, which forwards it to the monitor
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        shadowOf(Looper.getMainLooper()).idle();
        DeviceStateMonitorService monitor = Robolectric.buildService(DeviceStateMonitorService.class).create().get();
        // The monitor's work runs on the test thread with the forwarded intent instead of on a
        // worker thread.
        monitor.onHandleIntent(shadowOf(app).getNextStartedService());
        // the periodic job asks for a snapshot of all states and a barometer reading
        Robolectric.buildService(DeviceStateJobService.class).create().get().onStartJob(null);
        monitor.onHandleIntent(shadowOf(app).getNextStartedService());
        Robolectric.buildService(PressureTrackerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // One reading of 1013.25 hPa on the registered barometer.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{1013.25f}).build());

        JSONArray states = DeviceStateTable.getInstance().readBatch(app, null).data;
        // Eight rows are the airplane-mode change plus seven snapshot states, so this count
        // depends on how many states a snapshot writes.
        assertEquals(8, states.length());
        assertEquals("AIRPLANE_MODE", states.getJSONObject(0).getString("stateName"));
        // stateValue holds the broadcast extras as JSON text. The boolean extra comes back as the
        // string "true".
        assertEquals("true", new JSONObject(states.getJSONObject(0).getString("stateValue")).getString("state"));
        assertTrue(states.toString().contains("\"stateName\":\"charging\",\"stateValue\":\"on\""));
        // Barometer readings are kept in the misc-event summary under s_pressures.
        JSONObject reading = MiscEventTable.getInstance().getSummaries(app).get("s_pressures").data.getJSONObject(0);
        assertEquals(1013.25, reading.getJSONObject("event_value").getDouble("hPa"), 1e-6);
    }

    @Test
    public void runningModeChangesAreStoredAndTheNotificationIsPosted() throws Exception {
        // The running-mode service's work is called directly with hand-built intents.
        RunningModeService service = Robolectric.buildService(RunningModeService.class).create().get();
        service.onHandleIntent(new Intent("com.lorvivel.ACTION_RUNNING_MODE").putExtra("com.lorvivel.EXTRA_RUNNING_MODE", true));
        service.onHandleIntent(new Intent("com.lorvivel.ACTION_RUNNING_MODE").putExtra("com.lorvivel.EXTRA_RUNNING_MODE", false));
        JSONArray modes = RunningModeTable.getInstance().readBatch(app, null).data;
        assertEquals(2, modes.length());
        // Turning the mode on and then off gives two rows whose state values differ.
        assertNotEquals(modes.getJSONObject(0).getString("state"), modes.getJSONObject(1).getString("state"));
        // A notification with id 1 must be posted by the time both changes are handled.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }
}
