package com.lorvivel.android.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.MiscEventTable;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.sync.NetworkUtils;
import com.lorvivel.sync.RatatouilleTracker;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sticky service that records screen, power, Bluetooth, headset, call and view broadcasts as misc
 * events, and keeps the GPS listener service running alongside.
 */
public class MiscEventsService extends BaseService {
	private BroadcastReceiver systemEventReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
				RatatouilleTracker.getInstance(context.getApplicationContext()).updateChargerChannelData(true);
				// Only a charger connection also requests a sync.
				SyncHelper.requestSync(getApplicationContext(), false, false, Consts.SyncSource.PowerConnected);
			} else if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
				RatatouilleTracker.getInstance(context.getApplicationContext()).updateChargerChannelData(false);
			}
			Bundle bundle = intent.getExtras();
			// Example: "android.intent.action.SCREEN_ON" is stored under type "SCREEN_ON".
			String type = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1); // Get the last word after the last dot.
			if(bundle != null && bundle.size() > 0) {
				// One timestamp in seconds is shared by the event row and the Bluetooth channel
				// update.
				long timeInSeconds = System.currentTimeMillis() / 1000;
				JSONObject jsonData = new JSONObject();
				for(String key : bundle.keySet()) {
					try {
						Object value = bundle.get(key);
						if(value instanceof BluetoothDevice) {
							BluetoothDevice bluetoothDevice = (BluetoothDevice)value;
							jsonData.put("name", bluetoothDevice.getName());
							jsonData.put("mac", bluetoothDevice.getAddress());
							if (bluetoothDevice.getBluetoothClass() != null) {
								jsonData.put("device", bluetoothDevice.getBluetoothClass().getDeviceClass());
							}
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								jsonData.put("uuids", Arrays.toString(bluetoothDevice.getUuids()));
							}
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
								jsonData.put("type", bluetoothDevice.getType());
							}
							// Any action other than ACL_CONNECTED, including ACL_DISCONNECTED, is
							// recorded as a disconnect.
							RatatouilleTracker.getInstance(context).updateBluetoothChannelData(BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(intent.getAction()), timeInSeconds, bluetoothDevice.getAddress());
						} else {
							// The headset state delivered on registration is a replay of the
							// sticky broadcast, so its extras are dropped; the event row is still
							// written.
							if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && systemEventReceiver.isInitialStickyBroadcast()) {
								continue;
							}
							// Null and empty-string values are left out of the JSON.
							if(value == null || "".equals(value.toString())) {
								continue;
							}
							jsonData.put(key, value);
						}
					} catch(JSONException e) {}
				}
				MiscEventTable.getInstance().insertEventAt(type, jsonData, getApplicationContext(), timeInSeconds);
			} else {
				// Broadcasts without extras are stored with a null payload.
				MiscEventTable.getInstance().insertEvent(type, null, getApplicationContext());
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Undoes both the receiver registration and the GPS service start made in onCreate.
		unregisterReceiver(systemEventReceiver);
		stopService(new Intent(this, GPSListenerService.class));
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_VIEW);
		// Phone state and outgoing call actions are only filtered for when the matching permission
		// is held.
		if (NetworkUtils.hasPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		}
		if (NetworkUtils.hasPermission(this, android.Manifest.permission.PROCESS_OUTGOING_CALLS)) {
			filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		}
		registerReceiver(systemEventReceiver, filter);
		startService(new Intent(this, GPSListenerService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
