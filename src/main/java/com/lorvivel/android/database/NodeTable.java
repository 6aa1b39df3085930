/*
 * Maps LorvivelObject nodes to rows of an SQLite table and back. toValues writes the mapped
 * columns; parseNode reads those plus four server_* columns that toValues never sets.
 * getNodeByLorvivelId and deleteByLorvivelId use a try/finally with markTxSuccessful and endTx,
 * while the other methods use beginTx and commitTx. The cached list is filled only by loadCache
 * from getAllNodes, and no insert, update or delete refreshes it.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.object.LorvivelObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Node records in "nodes", looked up by lorvivel_id, related_node_id or node_type, with an optional
 * in-memory list of all rows.
 */
public class NodeTable extends BaseTableHandler {

	private List<LorvivelObject> cachedNodes = null;

	@Override
	public Priority getPriority() {
		return Priority.HIGH_NEVER_ERASE;
	}

	// Application context, used when the cache is loaded
	private final Context appContext;

	public NodeTable(Context context) {
		appContext = context.getApplicationContext();
	}

	private static NodeTable instance = null;

	/**
	 * The first call's context sets the application context used by the cache; contexts passed to
	 * later calls are ignored here.
	 */
	public static NodeTable getInstance(Context context) {
		if (instance == null)
			instance = new NodeTable(context);

		return instance;
	}

	private ContentValues toValues(LorvivelObject nodeObject) {
		ContentValues values = new ContentValues();
		values.put("page_id", nodeObject.pageId);
		values.put("type", nodeObject.type);
		values.put("lorvivel_id", nodeObject.lorvivelId);
		values.put("image_path", nodeObject.imagePath);
		values.put("image_sync_to_serve", nodeObject.imageSyncToServe ? 1 : 0);
		values.put("vendor", nodeObject.vendor);
		// getNodeData must return non-null, since its text form is stored directly.
		values.put("node_data", nodeObject.getNodeData().toString());
		values.put("sent", nodeObject.sent);
		values.put("device_id", nodeObject.deviceId);
		values.put("pending", nodeObject.pending);
		values.put("auth_url", nodeObject.authUrl);
		values.put("node_type", nodeObject.getNodeType());
		values.put("related_node_id", nodeObject.relatedNodeId);
		// Booleans isMe and imageSyncToServe are written as 1 or 0, which parseNode and
		// getActiveNode test for.
		values.put("isMe", nodeObject.isMe ? 1 : 0);
		values.put("created_at", nodeObject.createdAt);

		return values;
	}

	public LorvivelObject getActiveNode(Context context) {
		LorvivelObject n = null;
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// Matches rows whose isMe holds 1, as toValues writes for an active node; only the first
		// such row is returned.
		Cursor cursor = db.query(getTableName(), null, "isMe = '" + 1 + "'", null,
				null, null, null);
		if (cursor.moveToFirst()) {
			n = parseNode(cursor);
		}
		cursor.close();
		commitTx(context);

		return n;
	}

	/**
	 * An existing node with this lorvivel_id is left unchanged, not updated. The lookup and the
	 * insert run in separate transactions. A lookup error returns null, so the insert then goes
	 * ahead.
	 */
	public void insertIfAbsent(LorvivelObject nodeObject, Context context) {
		// The values are built before the lookup, so nodeObject must be fully mappable even when
		// nothing is inserted.
		ContentValues values = toValues(nodeObject);

		LorvivelObject n = getNodeByLorvivelId(context, nodeObject.lorvivelId);
		if (n != null) {
			return;
		}

		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.insert(getTableName(), null, values);
		commitTx(context);
	}

	/**
	 * Overwrites every mapped column of rows with this lorvivel_id. If there is no such row, nothing
	 * is written.
	 */
	public void updateNode(Context context, LorvivelObject nodeObject) {
		ContentValues values = toValues(nodeObject);
		String where = "lorvivel_id = ?";

		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.update(getTableName(), values, where, new String[]{String.valueOf(nodeObject.lorvivelId)});

		commitTx(context);
	}

	public ArrayList<LorvivelObject> getAllNodes(Context context) {
		ArrayList<LorvivelObject> ret = new ArrayList<LorvivelObject>();
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// An empty table yields an empty list; the cursor starts after the last row and the loop
		// is skipped.
		Cursor c = db.query(getTableName(), null, null, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ret.add(parseNode(c));
			c.moveToNext();
		}
		c.close();
		commitTx(context);
		return ret;
	}

	private LorvivelObject parseNode(Cursor c) {
		LorvivelObject ret = new LorvivelObject();
		ret.setNodeData(c.getString(c.getColumnIndex("node_data")));
		ret.pageId = c.getInt(c.getColumnIndex("page_id"));
		ret.id = c.getInt(c.getColumnIndex("id"));
		ret.lorvivelId = c.getString(c.getColumnIndex("lorvivel_id"));
		ret.type = c.getInt(c.getColumnIndex("type"));
		// sent and pending count as true only for exactly 1, while isMe counts any positive value
		// and imageSyncToServe any non-zero value.
		ret.sent = getBoolean(c, "sent");
		ret.imagePath = c.getString(c.getColumnIndex("image_path"));
		ret.imageSyncToServe = c.getInt(c.getColumnIndex("image_sync_to_serve")) != 0;
		ret.deviceId = c.getInt(c.getColumnIndex("device_id"));
		ret.pending = getBoolean(c, "pending");
		ret.authUrl = c.getString(c.getColumnIndex("auth_url"));
		ret.vendor = c.getString(c.getColumnIndex("vendor"));
		ret.nodeType = c.getString(c.getColumnIndex("node_type"));
		ret.relatedNodeId = c.getString(c.getColumnIndex("related_node_id"));
		ret.createdAt = c.getLong(c.getColumnIndex("created_at"));
		ret.isMe = c.getInt(c.getColumnIndex("isMe")) > 0;

		// Server fields that are NULL in the row keep whatever defaults LorvivelObject gives them.
		if (!c.isNull(c.getColumnIndex("server_status"))) {
			ret.serverStatus = c.getInt(c.getColumnIndex("server_status"));
		}
		if (!c.isNull(c.getColumnIndex("server_response_code"))) {
			ret.serverResponseCode = c.getInt(c.getColumnIndex("server_response_code"));
		}
		if (!c.isNull(c.getColumnIndex("server_response_timestamp"))) {
			ret.serverResponseTimestamp = c.getInt(c.getColumnIndex("server_response_timestamp"));
		}
		if (!c.isNull(c.getColumnIndex("server_last_update"))) {
			ret.serverLastUpdate = c.getInt(c.getColumnIndex("server_last_update"));
		}

		return ret;
	}

	public LorvivelObject getNodeByLorvivelId(Context context, String nodeId) {

		LorvivelObject n = null;

		String where = "lorvivel_id = ?";
		try {
			beginTx(context);

			SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
			Cursor c = db.query(getTableName(), null, where, new String[]{String.valueOf(nodeId)}, null, null,
					null);
			if (c.moveToFirst()) {
				n = parseNode(c);
			}
			c.close();
			markTxSuccessful(context);
		} catch (Exception e) {
			e.printStackTrace();
			// The finally block still calls endTx before this null is returned, so the transaction
			// is always closed.
			return null;
		} finally {
			endTx(context);
		}

		return n;
	}

	public LorvivelObject getNodeByRelatedId(Context context, String relatedNodeId) {

		LorvivelObject n = null;

		String where = "related_node_id = ?";
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// Returns only the first node that has this related id, or null if there is none.
		Cursor c = db.query(getTableName(), null, where, new String[]{String.valueOf(relatedNodeId)}, null, null, null);
		if (c.moveToFirst()) {
			n = parseNode(c);
		}
		c.close();
		commitTx(context);
		return n;
	}

	public void deleteByLorvivelId(Context context, String nodeId) {

		String sql = "DELETE FROM " + getTableName() + " WHERE lorvivel_id = ?";

		try {
			beginTx(context);
			DatabaseManager.getInstance(context).getDatabase().execSQL(sql, new Object[]{String.valueOf(nodeId)});
			markTxSuccessful(context);
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			endTx(context);
		}
	}

	private boolean getBoolean(Cursor cursor, String columnName) {
		return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
	}

	@Override
	protected String getTableName() {
		return "nodes";
	}

	public ArrayList<LorvivelObject> getNodesByType(Context context, String nodeType) {

		ArrayList<LorvivelObject> ret = new ArrayList<LorvivelObject>();

		String where = "node_type = ?";
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = db.query(getTableName(), null, where, new String[]{String.valueOf(nodeType)}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ret.add(parseNode(c));
			c.moveToNext();
		}
		c.close();
		commitTx(context);
		return ret;
	}

	public List<LorvivelObject> getCachedNodes() {
		// Loads the cache lazily with the application context on first use. The second check
		// guarantees a non-null list is returned.
		if (cachedNodes == null) {
			loadCache(appContext);
		}
		if (cachedNodes == null) {
			cachedNodes = new ArrayList<LorvivelObject>();
		}
		return cachedNodes;
	}

	public void loadCache(Context context) {
		// Replaces the old list before reading, so an earlier cache is dropped even if the query
		// yields no rows.
		cachedNodes = new ArrayList<LorvivelObject>();
		ArrayList<LorvivelObject> nodes = getAllNodes(context);
		if (nodes != null) {
			for (LorvivelObject node : nodes) {
				cachedNodes.add(node);
			}
		}

	}
}
