/*
 * Keeps a log of RatatouillePersistence snapshots, each row holding a timestamp in seconds, a
 * yes/no synced flag and the snapshot serialized as JSON. addLog writes new rows as unsynced.
 * getUnsynced reads them back oldest first in bounded batches, and markSynced sets the flag for a
 * timestamp range. getLatest returns the newest snapshot, and readEntry is the row-to-Entry
 * conversion both readers share.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.ratatouille.RatatouillePersistence;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This table logs our ratatouille analysis
 * 
 * */
public class RatatouileLoggingTable extends BaseTableHandler {
	private static RatatouileLoggingTable instance = null;

	public static RatatouileLoggingTable getInstance() {
		if (instance == null) {
			instance = new RatatouileLoggingTable();
		}
		return instance;
	}

	@Override
	public Priority getPriority() {
		return Priority.LOW;
	}

	/**
	 * The flag is written as the strings yes or no, which getUnsynced's where clause and
	 * readEntry's comparison both rely on; a null persistence or null JSON leaves
	 * column_json_bundle out of the row.
	 */
	private ContentValues toContentValues(Context context,
			Entry entry) {
		ContentValues cv = new ContentValues();

		RatatouillePersistence persistence

		= entry.getPersistence();
		JSONObject json = null;
		if (persistence != null) {
			json = persistence.toJson();
		}
		cv.put("timestamp", entry.getTimestamp());
		cv.put("synced_with_server", entry.isSynced() ? "yes" : "no");
		if (json != null) {
			cv.put("column_json_bundle", json.toString());
		}
		return cv;
	}

	@Override
	protected String getTableName() {
		return "ratatouille_logging";
	}

	@Override
	public String getGroupByColumn() {
		return null;
	}

	/**
	 * @return a list of all entries that have not yet been synced with the
	 *         server
	 * 
	 */
	public ArrayList<Entry> getUnsynced(Context context) {
		ArrayList<Entry> results = new ArrayList<Entry>();

		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// Ordering by timestamp ascending makes the batch cut below start from the oldest rows.
		Cursor c = db.query(getTableName(), //
				null, //
				"synced_with_server = 'no'", //
				null, //
				getGroupByColumn(), //
				null, //
				"timestamp", //
				null);

		c.moveToFirst();

		// The oldest 500, and those sharing the last one's timestamp, which markSynced marks too.
		while (!c.isAfterLast()) {
			// Example: with 600 unsynced rows where rows 499 to 504 share one timestamp, rows 0 to
			// 504 are returned and the loop stops at row 505.
			if (results.size() >= 500 && c.getLong(c.getColumnIndex("timestamp")) != results.get(499).getTimestamp()) {
				break;
			}
			Entry entry = readEntry(context,

			c);
			results.add(entry);

			c.moveToNext();
		}
		c.close();
		commitTx(context);

		return results;
	}

	public void markSynced(Context context,
			long oldestTimestampSeconds, long latestTimestampSeconds) {
		ContentValues cv = new ContentValues();
		cv.put("synced_with_server", "yes");
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// No where arguments are bound, so the clause from timeRangeWhere carries its values
		// inline.
		db.update(getTableName(), cv,
				timeRangeWhere(oldestTimestampSeconds, latestTimestampSeconds),
				null);
		commitTx(context);
	}

	public void addLog(Context context,
			RatatouillePersistence persistence) {

		// Timestamps in this table are whole seconds from the wall clock, e.g. 1234567 ms is
		// stored as 1234; new rows always start unsynced.
		ContentValues cv = toContentValues(context,
				new Entry(System.currentTimeMillis()
						/ 1000L, persistence, false));

		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.insert(getTableName(), null, cv);
		commitTx(context);
	}

	private Entry readEntry(Context context, Cursor cursor) {
		Entry entry = new Entry();
		String jsonString = cursor.getString(cursor
				.getColumnIndex("column_json_bundle"));
		// A missing snapshot leaves persistence null, and so does an unparsable one after it is
		// printed, so callers must accept entries without a snapshot.
		if (jsonString != null) {
			try {
				entry.setPersistence(

				new RatatouillePersistence(
						jsonString));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		int columnIdx = cursor
				.getColumnIndex("synced_with_server");
		// getColumnIndex returns -1 when the query did not select the column, and then the flag
		// and timestamp keep their defaults of false and 0.
		if (columnIdx != -1) {
			String synced = cursor.getString(columnIdx);
			entry.setSynced(synced != null && synced.equalsIgnoreCase("yes"));
		}

		columnIdx = cursor.getColumnIndex("timestamp");
		if (columnIdx != -1) {
			entry.setTimestamp(cursor.getLong(columnIdx));
		}

		return entry;
	}

	/**
	 * @return the latest log if available, null otherwise
	 */
	public RatatouillePersistence getLatest(Context context) {
		RatatouillePersistence ret = null;
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = db.query(getTableName(), //
				null, //
				null, //
				null, //
				null, //
				null, //
				"timestamp DESC, rowid DESC", // snapshots saved in the same second: the last one
				"1");

		Entry entry = null;
		if (c.moveToFirst()) {
			entry = readEntry(context, c);
		}

		if (c != null) {
			c.close();
		}

		commitTx(context);
		
		// Null when the table is empty or the newest row has no readable snapshot.
		if (entry != null) {
			ret = entry.getPersistence();
		}

		return ret;
	}

	/**
	 * In-memory form of one row, with the timestamp in seconds as addLog writes it.
	 */
	public static class Entry {
		private long timestamp;
		private RatatouillePersistence persistence;
		private boolean synced = false;

		public Entry() {
		}

		Entry(long timestampInSeconds,
				RatatouillePersistence persistence, boolean synced) {
			this.timestamp = timestampInSeconds;
			this.persistence = persistence;
			this.synced = synced;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public RatatouillePersistence getPersistence() {
			return persistence;
		}

		public boolean isSynced() {
			return synced;
		}

		public void setPersistence(
				RatatouillePersistence persistence) {
			this.persistence = persistence;
		}

		public void setSynced(boolean synced) {
			this.synced = synced;
		}

		public void setTimestamp(long timestampInSeconds) {
			this.timestamp = timestampInSeconds;
		}
	}
}
