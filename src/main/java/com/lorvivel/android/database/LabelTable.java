/*
 * Stores device labels in an SQLite table and finds one by its value. toValues and parseLabel use
 * the same column names, so every field a label gets from insertLabel comes back through
 * getByValue. The class also keeps three in-memory label lists, which clearCache empties.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.DeviceLabel;

import java.util.ArrayList;

import org.json.JSONObject;

public class LabelTable extends BaseTableHandler {

    private final ArrayList<DeviceLabel> labels = new ArrayList<DeviceLabel>();
    private final ArrayList<DeviceLabel> pendingLabels = new ArrayList<DeviceLabel>();
    private final ArrayList<DeviceLabel> syncedLabels = new ArrayList<DeviceLabel>();

    @Override
    public Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

    @Override
    protected String getTableName() {
        return "lables_definitions";
    }

	@Override
	public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource source) {
		// Rows of this table have no JSON form here; every cursor yields null.
		return null;
	}

    /**
     * Empties only the in-memory lists; rows in the table stay.
     */
    public void clearCache() {
        labels.clear();
        pendingLabels.clear();
        syncedLabels.clear();
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM runs class
     * initialization once, so exactly one instance is created without explicit locking.
     */
    private static class SingletonHolder {
        private static final LabelTable INSTANCE = new LabelTable();
    }

    public static LabelTable getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LabelTable() {
    }

    public void insertLabel(Context context, DeviceLabel label) {
        ContentValues definitionValues = toValues(label);
        beginTx(context);
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        db.insert(getTableName(), null, definitionValues);
        commitTx(context);
    }

    /**
     * The column names "image_ur" and "column_thoumb_url" must stay the same as in parseLabel, or
     * those fields read back as missing.
     */
    private ContentValues toValues(DeviceLabel label) {
        ContentValues values = new ContentValues();
        values.put("column_value", label.value);
        // The display name is written through getDisplayName, but parseLabel sets the displayName
        // field directly from this column.
        values.put("column_display_name", label.getDisplayName());
        values.put("lorvivel_id", label.lorvivelId);
        values.put("column_priority", label.priority);
        values.put("node_type", label.nodeType);
        values.put("image_ur", label.imageUrl);
        values.put("column_thoumb_url", label.thumbUrl);
        return values;

    }

    private DeviceLabel parseLabel(Cursor cursor) {
        DeviceLabel label = new DeviceLabel();
        label.value = cursor.getString(cursor.getColumnIndex("column_value"));
        label.displayName = cursor.getString(cursor.getColumnIndex("column_display_name"));
        label.lorvivelId = cursor.getString(cursor.getColumnIndex("lorvivel_id"));
        label.priority = cursor.getInt(cursor.getColumnIndex("column_priority"));
        label.nodeType = cursor.getString(cursor.getColumnIndex("node_type"));
        label.imageUrl = cursor.getString(cursor.getColumnIndex("image_ur"));
        label.thumbUrl = cursor.getString(cursor.getColumnIndex("column_thoumb_url"));
        return label;
    }

    public DeviceLabel getByValue(Context context, String value) {
        DeviceLabel result = null;
        // A null or empty value returns null without querying; otherwise the first row whose value
        // matches is returned, or null if none does.
        if (!TextUtils.isEmpty(value)) {
            String where = "column_value = ?";
            beginTx(context);
            SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
            Cursor crsr = db.query(getTableName(), null, where, new String[]{value}, null, null, null);
            if (crsr.moveToFirst()) {
                result = parseLabel(crsr);
            }
            crsr.close();
            commitTx(context);
        }
        return result;
    }
}
