/*
 * Caches the capability list in "capabilities": replaceAll swaps the whole table for a new list,
 * getAllCapabilities reads every row back as Capability objects, and the name lookups build on
 * these. getDisplayNames matches names case-insensitively against the full list, while
 * getCapabilityByName queries one name directly.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.lorvivel.resources.device.Capability;

import java.util.ArrayList;

public class CapabilityTable extends BaseTableHandler {
	private static CapabilityTable sInstance = null;

	public static CapabilityTable getInstance() {
		if (sInstance == null) {
			sInstance = new CapabilityTable();
		}
		return sInstance;
	}

	@Override
	public Priority getPriority() {
		return Priority.HIGH;
	}

	@Override
	protected String getTableName() {
		return "capabilities";
	}

	public void replaceAll(Context context, ArrayList<Capability> capabilities) {
		// Every existing row is removed first, so the table then holds only the given list.
		DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), null, null);

		// Reusing one ContentValues works because each pass overwrites all five keys, so no value
		// carries over from the previous capability.
		ContentValues values = new ContentValues();
		for (int i = 0; i < capabilities.size(); i++) {
			final Capability capability = capabilities.get(i);
			values.put("lorvivel_id", capability.getLorvivelId());
			values.put("name", capability.getName());
			values.put("column_display_name", capability.getDisplayName());
			values.put("column_description", capability.getDescription());
			values.put("image_ur", capability.getImageUrl());
			DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
		}
	}

	/**
	 * Reads every row in table order; an empty table gives an empty list.
	 */
	public ArrayList<Capability> getAllCapabilities(Context context) {
		final ArrayList<Capability> result = new ArrayList<>();
		beginTx(context);
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(getTableName(), null, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result.add(new Capability(cursor.getString(cursor.getColumnIndex("lorvivel_id")), cursor.getString(cursor.getColumnIndex("name"))
					, cursor.getString(cursor.getColumnIndex("column_display_name")), cursor.getString(cursor.getColumnIndex("column_description"))
					, cursor.getString(cursor.getColumnIndex("image_ur"))));
			cursor.moveToNext();
		}
		cursor.close();
		commitTx(context);
		return result;
	}

	/**
	 * Output follows table order, not the order of capabilityNames, and each capability appears at
	 * most once: for input ["GPS", "gps"] and one stored capability named gps, one display name is
	 * returned. Names with no stored match are dropped; null or empty input returns an empty list
	 * without querying.
	 */
	public ArrayList<String> getDisplayNames(final Context context, final ArrayList<String> capabilityNames) {
		ArrayList<String> result = new ArrayList<>();
		if (capabilityNames == null || capabilityNames.isEmpty())
			return result;

		final ArrayList<Capability> allCapabilities = getAllCapabilities(context);
		for (Capability capability : allCapabilities) {
			for (int i = 0; i < capabilityNames.size(); i++) {
				final String name = capabilityNames.get(i);
				if (capability.getName().equalsIgnoreCase(name)) {
					result.add(capability.getDisplayName());
					break;
				}
			}

		}
		return result;
	}

	/**
	 * Returns the first row whose name equals remoteName exactly, or null when none matches or
	 * reading fails; the cursor is closed in every case.
	 */
	public Capability getCapabilityByName(final Context context, final String remoteName) {
		Capability result = null;
		String where = "name = " + DatabaseUtils.sqlEscapeString(String.valueOf(remoteName));
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(getTableName(), null, where, null, null, null, "1");
		try {

			if (cursor.getCount() == 0) {
				return result;
			}
			cursor.moveToFirst();
			result = new Capability(cursor.getString(cursor.getColumnIndex("lorvivel_id")), cursor.getString(cursor.getColumnIndex("name"))
					, cursor.getString(cursor.getColumnIndex("column_display_name")), cursor.getString(cursor.getColumnIndex("column_description"))
					, cursor.getString(cursor.getColumnIndex("image_ur")));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return result;
	}
}
