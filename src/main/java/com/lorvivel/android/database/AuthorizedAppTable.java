/*
 * Stores the apps in "authorized_apps", one row per app id when written through insertApp, which
 * deletes any existing row for that id before inserting. toContentValues flattens an
 * AuthorizedAppData into columns, turning its approved hash keys and permissions into JSON array
 * text, and readApp rebuilds the object from those same columns. Lookups by id or by this app's
 * own package name go through queryApp, which returns the first match or null.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthorizedAppTable extends BaseTableHandler {

	private static AuthorizedAppTable sInstance = null;

	private AuthorizedAppTable() {

	}

	@Override
	protected String getTableName() {
		return "authorized_apps";
	}

	@Override
	public Priority getPriority() {
		return Priority.HIGH;
	}

	public static AuthorizedAppTable getInstance() {
		if (sInstance == null) {
			sInstance = new AuthorizedAppTable();
		}
		return sInstance;
	}

	public AuthorizedAppData getAppById(Context context, String id) {
		// String.valueOf turns a null id into the text "null", which is then escaped and matched
		// like any other id.
		String where = "app_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(id));
		return queryApp(context, where);
	}

	public AuthorizedAppData getCurrentApp(Context context) {
		// Matches the row whose package_name is the running app's own package.
		String where = "package_name = '" + context.getPackageName() + "'";
		return queryApp(context, where);
	}

	/**
	 * Returns null when no row matches or when readApp throws on malformed JSON in hash_keys or
	 * permisisons.
	 */
	public AuthorizedAppData queryApp(Context context, String where) {
		AuthorizedAppData result = null;
		beginTx(context);
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(getTableName(), null, where, null, null, null, null);

		if (cursor.moveToFirst()) {
			try {
				result = readApp(cursor);
			} catch (JSONException e) {
				e.printStackTrace();
				return result;
			}
		}
		cursor.close();
		commitTx(context);
		return result;
	}

	public void deleteApp(Context context, String appId) {
		String sql = "DELETE FROM " + getTableName() + " WHERE app_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(appId));
		// An SQLException is printed and swallowed; markTxSuccessful is reached only when the
		// delete ran, and endTx always runs.
		try {
			beginTx(context);
			DatabaseManager.getInstance(context).getDatabase().execSQL(sql);
			markTxSuccessful(context);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			endTx(context);
		}
	}

	public void insertApp(Context context, AuthorizedAppData app) {
		// Deleting first keeps app_id unique for rows added here; the delete and the insert run in
		// separate transactions.
		deleteApp(context, app.mAppId);
		ContentValues values = toContentValues(app);
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
		commitTx(context);

	}


	private ContentValues toContentValues(AuthorizedAppData app) {
		ContentValues values = new ContentValues();
		values.put("app_id", app.mAppId);
		values.put("receiver_name", app.mBroadcastReceiverName);
		values.put("package_name", app.mPackageName);
		values.put("name", app.getName());
		// Column names such as image_ur and permisisons must match readApp exactly, since each
		// side looks them up by name.
		values.put("image_ur", app.mImageUrl);

		JSONArray hashKeysJson = new JSONArray();
		for (String hashKey : app.mApprovedHashKeys) {
			hashKeysJson.put(hashKey);
		}
		values.put("hash_keys", hashKeysJson.toString());


		JSONArray permissionsJson = new JSONArray();
		for (Permission p : app.mPermissions) {
			permissionsJson.put(p.toJson());
		}

		values.put("permisisons", permissionsJson.toString());
		return values;
	}

	private AuthorizedAppData readApp(Cursor cursor) throws JSONException {
		AuthorizedAppData app = new AuthorizedAppData();
		app.mImageUrl = cursor.getString(cursor.getColumnIndex("image_ur"));
		app.mAppId = cursor.getString(cursor.getColumnIndex("app_id"));
		app.setName(cursor.getString(cursor.getColumnIndex("name")));
		app.mPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
		app.mBroadcastReceiverName = cursor.getString(cursor.getColumnIndex("receiver_name"));

		JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndex("hash_keys")));

		ArrayList<String> certificates = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			certificates.add(jsonArray.getString(i));
		}
		app.mApprovedHashKeys = certificates;

		jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndex("permisisons")));
		ArrayList<Permission> permissions = new ArrayList<Permission>();
		for (int i = 0; i < jsonArray.length(); i++) {
			// Entries that Permission.fromJson turns into null are dropped, so the list can be
			// shorter than the stored array.
			Permission p = Permission.fromJson(jsonArray.getJSONObject(i));

			if (p != null) {
				permissions.add(p);
			}
		}
		app.mPermissions = permissions;
		return app;
	}

}
