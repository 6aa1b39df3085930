/*
 * Logs each Bluetooth sighting as a row in "bluetooth_detected_devices": insertDevice records
 * name, address, type, signal strength, bond state and the current default time zone, with the
 * timestamp cut from milliseconds to seconds. cursorToJson turns a stored row into the JSON object
 * used for syncing, and deleteOldDetections drops rows older than two days.
 */
package com.lorvivel.android.database;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.lorvivel.android.consts.Consts;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDetectedDeviceTable extends BaseTableHandler implements Prunable{

	private static BluetoothDetectedDeviceTable sInstance = null;

	public static BluetoothDetectedDeviceTable getInstance() {
		if (sInstance == null) {
			sInstance = new BluetoothDetectedDeviceTable();
		}
		return sInstance;
	}

	@Override
	public Priority getPriority() {
		return Priority.MEDIUM;
	}

	@Override
	protected String getTableName() {
		return "bluetooth_detected_devices";
	}

	/**
	 * Integer division truncates the incoming millisecond timestamp, so 5,999 ms becomes 5
	 * seconds.
	 */
	@SuppressLint("NewApi")
	private ContentValues toContentValues(long timestamp, int rssi, BluetoothDevice device, String timezone) {
		final ContentValues values = new ContentValues();
        // getType needs API level 18 (JELLY_BEAN_MR2); older devices store 0 instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            values.put("type", device.getType());
        }else{
            values.put("type", 0);
        }

		values.put("name", device.getName());
		values.put("adress", device.getAddress());
		// stored in seconds
		values.put("timestamp", timestamp / 1000);
		values.put("rssi", rssi);
		values.put("timezone", timezone);
		values.put("column_bond_state", bondStateName(device.getBondState()));
		return values;
	}

	/**
	 * Only bonded and bonding get their own names; BOND_NONE and any other value map to "none".
	 */
	private String bondStateName(int bondState) {
		if (bondState == BluetoothDevice.BOND_BONDED) {
			return "bonded";
		}else if (bondState == BluetoothDevice.BOND_BONDING) {
			return "bonding";
		}else{
			return "none";
		}
	}

	public void insertDevice(Context context, long timestamp, int rssi, BluetoothDevice device) {
		// The zone ID is taken at insert time, so each row keeps the zone the device was in when
		// it was logged.
		ContentValues values = toContentValues(timestamp, rssi, device, TimeZone.getDefault().getID());
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
		commitTx(context);
	}

	@Override
	public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource source) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("device_name", cursor.getString(cursor.getColumnIndex("name")));
			jsonObject.put("type", cursor.getInt(cursor.getColumnIndex("type")));
			jsonObject.put("address", cursor.getString(cursor.getColumnIndex("adress")));
			jsonObject.put("rssi", cursor.getInt(cursor.getColumnIndex("rssi")));
			jsonObject.put("bond_state", cursor.getString(cursor.getColumnIndex("column_bond_state")));
			jsonObject.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
			jsonObject.put("timezone", cursor.getString(cursor.getColumnIndex("timezone")));
			if(source != null){
				jsonObject.put("syncSource", source);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	public void deleteOldDetections(final Context context) {
		// The cutoff is now minus two days, in seconds like the timestamp column.
		long cutoffSeconds = (System.currentTimeMillis() - AlarmManager.INTERVAL_DAY * 2) / 1000;
		// Rows at or before the cutoff are deleted: two days is 172,800,000 ms, so the cutoff sits
		// 172,800 seconds before now.
		final String whereClause = "timestamp <= '" + cutoffSeconds + '\'';
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().delete(
				getTableName(),
				whereClause,
				null);
		commitTx(context);
	}

	@Override
	public boolean isPrunable(Context context) {
		return false;
	}
}
