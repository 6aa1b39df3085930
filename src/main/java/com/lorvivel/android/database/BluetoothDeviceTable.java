/*
 * Keeps one record per discovered Bluetooth device in "bluetooth_devices", with a caller-supplied
 * JSON bundle stored as text and a synced_with_server flag. insertDevice adds the row as unsynced,
 * updateRssi later sets its signal strength by address, getUnsyncedDevices builds the upload
 * payload in batches of up to 500, and markSyncedByAddress flags a device once sent. getDeviceJson
 * reads a single device's bundle back.
 */
package com.lorvivel.android.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;

import com.lorvivel.android.consts.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDeviceTable extends BaseTableHandler {

	private static BluetoothDeviceTable sInstance = null;

	public static BluetoothDeviceTable getInstance() {
		if (sInstance == null) {
			sInstance = new BluetoothDeviceTable();
		}
		return sInstance;
	}

	@Override
	protected String getTableName() {
		return "bluetooth_devices";
	}

	@Override
	public Priority getPriority() {
		return Priority.MEDIUM;
	}

	/**
	 * No rssi is written here; updateRssi sets it afterwards on every row with the device's
	 * address.
	 */
	private ContentValues toContentValues(BluetoothDevice device, JSONObject bundle) {
		final ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            values.put("type", device.getType());
        }else{
            values.put("type", 0);
        }

		values.put("name", device.getName());
		values.put("adress", device.getAddress());
		values.put("column_json_bundle", bundle.toString());
		values.put("synced_with_server", "no");
		return values;
	}

	public JSONArray getUnsyncedDevices(final Context context, Consts.SyncSource source) {
		JSONArray devices = new JSONArray();

		beginTx(context);
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(
				getTableName(),
				null,
				"synced_with_server = 'no'",
				null,
				null,
				null,
				null);
		// at most 500 rows per batch
		int limit = 500;
		cursor.moveToFirst();
		// No ordering is given, so which 500 rows form the batch is left to SQLite.
		while (!cursor.isAfterLast() && limit > 0) {
			JSONObject json;
			try {
				json = new JSONObject();
				String address = cursor.getString(cursor.getColumnIndex("adress"));
				String jsonString = cursor.getString(cursor.getColumnIndex("column_json_bundle"));
				JSONObject bundle = new JSONObject(jsonString);
				json.put("address", address);
				// optString yields an empty string when the bundle has no manufacturer;
				// optJSONArray yields null for missing services, and putting null removes the key,
				// so services is then left out.
				json.put("manufacturer", bundle.optString("manufacturer"));
				json.put("services", bundle.optJSONArray("services"));
				json.put("rssi", cursor.getInt(cursor.getColumnIndex("rssi")));
				json.put("syncSource", source);
				devices.put(json);
			} catch (JSONException e) {
				// A row with a malformed bundle is skipped but still counts toward the limit: with
				// rows A, bad, C, two objects come back and three of the 500 slots are used.
				e.printStackTrace();
			}
			cursor.moveToNext();
			limit--;
		}
		cursor.close();
		commitTx(context);
		return devices;
	}

	public void markSyncedByAddress(final Context context, final String address) {
		ContentValues values = new ContentValues();
		values.put("synced_with_server", "yes");
		// Flags every row with this address, not just one.
		String whereClause = "adress = " + DatabaseUtils.sqlEscapeString(String.valueOf(address));
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().update(getTableName(), values, whereClause, null);
		commitTx(context);
	}

	public void insertDevice(Context context, BluetoothDevice device, JSONObject bundle) {
		ContentValues values = toContentValues(device, bundle);
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
		commitTx(context);
	}

	public void updateRssi(final Context context, final BluetoothDevice device, final int rssi) {
		ContentValues values = new ContentValues();
		values.put("rssi", rssi);
		// Updates every row sharing the address.
		String whereClause = "adress = '" + device.getAddress() + '\'';
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().update(getTableName(), values, whereClause, null);
		commitTx(context);
	}

	/**
	 * Returns the bundle of the first row with the address, or null when none exists or its stored
	 * text isn't valid JSON.
	 */
	public JSONObject getDeviceJson(final Context context, final String address) {
		JSONObject json = null;
		String whereClause = "adress = " + DatabaseUtils.sqlEscapeString(String.valueOf(address));
		beginTx(context);
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(
				getTableName(),
				null,
				whereClause,
				null,
				null,
				null,
				null);
		if (cursor.moveToFirst()) {
			json = readDeviceJson(cursor);
		}
		cursor.close();
		commitTx(context);
		return json;
	}


	private JSONObject readDeviceJson(Cursor cursor) {
		JSONObject result = null;
		try {
			result = new JSONObject(cursor.getString(cursor.getColumnIndex("column_json_bundle")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
