/*
 * Records Wi-Fi access points seen by the phone. Each row stores the caller's timestamp plus a
 * JSON object with the network's name, mac, signal strength, app name, connection state, timezone,
 * source and, when connected, ip. One set of overloads decides the connection state by comparing a
 * connected mac to the bssid, the other takes a connected flag directly, and the ScanResult
 * variant feeds the first. cursorToJson returns the stored JSON, adding a sync source when given.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.sync.LorvivelManager;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * data about access points that are visible to the phone
 * */
public class VisibleAccessPointsTable extends BaseTableHandler implements Prunable{
	private static VisibleAccessPointsTable instance = null;

	public static VisibleAccessPointsTable getInstance(){
		if(instance == null){
			instance = new VisibleAccessPointsTable();
		}
		return instance;
	}
	
	@Override
	public Priority getPriority() {
		return Priority.MEDIUM;
	}

	@Override
	protected String getTableName() {
		return "visible_access_points";
	}
	
	@Override
	public String getGroupByColumn() {
		return null;
	}
	
	/**
	 * Both toContentValues overloads produce the same layout: the timestamp column keeps the
	 * caller's value as is, while the JSON copy from buildJson divides it by 1000.
	 */
	private ContentValues toContentValues(Context context,String ssid,
                                          String bssid, int signalStrength, long timestamp,
                                          String connectedMac, String timezone, String ip, Consts.Source source) {
		ContentValues cv = new ContentValues();
		
		JSONObject ap = buildJson(context, ssid, bssid, signalStrength, timestamp, connectedMac, timezone, ip, source);
		
		cv.put("timestamp", timestamp);
		cv.put("column_json_bundle", ap.toString());
		return cv;
	}

	private ContentValues toContentValues(Context context, String ssid,
                                          String bssid, int signalStrength, long timestamp, boolean connected,
                                          String timezone, String ip, Consts.Source source) {
		ContentValues cv = new ContentValues();

		JSONObject ap = buildJson(context, ssid, bssid, signalStrength, timestamp, connected, timezone, ip, source);
		
		cv.put("timestamp", timestamp);
		cv.put("column_json_bundle", ap.toString());
		return cv;
	}

	private JSONObject buildJson(Context context, String ssid,
			String bssid, int signalStrength, long timestamp,
			boolean connected, String timezone, String ip, Consts.Source source) {
		JSONObject ap = new JSONObject();
		try {
			ap.put("mac", bssid);
			ap.put("name", ssid);
			ap.put("signal_strength", signalStrength);
			ap.put("application", LorvivelManager.getInstance().getAppName(context));
			ap.put("connected", connected);
			// Example: a timestamp of 1234567 is written to the JSON as 1234.
			ap.put("timestamp", timestamp / 1000L);

			ap.put("timezone",  timezone);
			// The ip is included only for a connected access point; otherwise the key is absent.
			if (connected) {
				ap.put("ip", ip);
			}
			// source must be non-null, since name() is called on it.
			ap.put("source", source.name());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ap;
	}

	private JSONObject buildJson(Context context, String ssid, String bssid,
			int signalStrength, long timestamp, String connectedMac,
			String timezone, String ip, Consts.Source source) {
		JSONObject ap = new JSONObject();
		try {
			ap.put("mac", bssid);
			ap.put("name", ssid);
			ap.put("signal_strength", signalStrength);
			ap.put("application", LorvivelManager.getInstance().getAppName(context));

			// Connected only when connectedMac is non-null and equals the bssid ignoring case,
			// e.g. ab:cd matches AB:CD; a null connectedMac marks the access point as not
			// connected.
			boolean connected = connectedMac != null ? connectedMac.equalsIgnoreCase(bssid) : false;
			ap.put("connected", connected);
			
			ap.put("timestamp", timestamp / 1000L);
			ap.put("timezone", timezone);
			if (connected) {
				ap.put("ip", ip);
			}
			ap.put("source", source.name());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ap;
	}
	
	/**
	 * store an access point, connected when its bssid is the connected mac
	 * 
	 * @param ssid
	 * @param bssid
	 * @param signalStrength
	 * @param timestamp
	 * @param connectedMac
	 */
	public void insertAccessPoint(Context context,String ssid, String bssid,
			int signalStrength, long timestamp, String connectedMac, String ip, Consts.Source source) {
		// The timezone is the id of the device's default zone at insertion time, not one derived
		// from the timestamp.
		ContentValues cv = toContentValues(context, ssid, bssid, signalStrength, timestamp, 
				connectedMac, TimeZone.getDefault().getID(), ip, source);
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.insert(getTableName(), null, cv);
		commitTx(context);
	}

	public int insertAccessPoint(Context context, String ssid,
			String bssid, int signalStrength, long timestamp, boolean connected, String ip, Consts.Source source) {
		ContentValues cv = toContentValues(context, ssid, bssid, signalStrength, timestamp, 
				connected, TimeZone.getDefault().getID(), ip, source);
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// Returns the new row id narrowed to int, or -1 when the insert fails.
		int retcode = (int) db.insert(getTableName(), null, cv);
		commitTx(context);
		return retcode;
	}

	
	/**
	 * store an access point from a scan result
	 * @param wifi
	 * @param timestamp
	 * @param connectedMac
	 */
	public void insertAccessPoint(Context context,
			ScanResult wifi, long timestamp, String connectedMac, String ip, Consts.Source source){
		// The scan's level is stored as the signal strength.
		insertAccessPoint(context,wifi.SSID, 
				wifi.BSSID, 
				wifi.level, 
				timestamp, 
				connectedMac, 
				ip,
				source);
	}

	@Override
	public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource syncSource){
		// If the stored string cannot be parsed, the empty object created here is returned rather
		// than null.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(
					cursor.getString(cursor
									.getColumnIndex("column_json_bundle")));
			
			if (syncSource != null) {
				json.put("syncSource", syncSource);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * We don't delete data from this table
	 */
	@Override
	public boolean isPrunable(Context context) {
		return false;
	}	
}
