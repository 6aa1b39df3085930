/*
 * Keeps the maps catalogue in one SQLite table keyed by map code, reached through the helper
 * passed in at construction. insertMaps writes parsed catalogue entries in a single transaction
 * and replaces any row with the same code. getAvailableMapsForACertainType rebuilds
 * MapDownloadResource objects from the rows in rowid order. updateMapResource and
 * clearResourcesInDownloadQueue change only the download columns (state, bytes, path), and
 * deleteMaps empties the table.
 */
package bzq.mobile.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The maps of the catalogue in SQLite, each with its download state, downloaded bytes and download
 * folder.
 */
public class MapsDAO {

    /**
     * Table name, shared with ResourcesDAOHandler, which creates and drops the table.
     */
    static final String TABLE = "maps";

    /**
     * code is the primary key, so inserting a map whose code is already stored conflicts with that
     * row; insertMaps resolves the conflict by replacing the row.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (code TEXT PRIMARY KEY, parentCode TEXT, "
            + "name TEXT, type TEXT, packagesUrl TEXT, skmSize INTEGER, zipSize INTEGER, txgSize INTEGER, "
            + "bbLatMin REAL, bbLatMax REAL, bbLongMin REAL, bbLongMax REAL, state INTEGER, "
            + "downloadedBytes INTEGER, downloadPath TEXT)";

    private final SQLiteOpenHelper helper;

    /**
     * Package-private: ResourcesDAOHandler builds the one instance and passes itself as the
     * helper.
     */
    MapsDAO(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * @param type a catalogue type (continent, country, region, city), or null for all
     * @return the maps by code, in catalogue order; null when there are none
     */
    public Map<String, MapDownloadResource> getAvailableMapsForACertainType(String type) {
        // A LinkedHashMap keeps the cursor's rowid order, so callers iterate maps in the order
        // they were inserted.
        Map<String, MapDownloadResource> maps = new LinkedHashMap<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // A null type means no WHERE clause, so every row is read; otherwise only rows whose type
        // equals the argument exactly are read.
        try (Cursor c = type == null ? db.query(TABLE, null, null, null, null, null, "rowid")
                : db.query(TABLE, null, "type = ?", new String[] {type}, null, null, "rowid")) {
            while (c.moveToNext()) {
                MapDownloadResource map = new MapDownloadResource();
                map.code = c.getString(c.getColumnIndexOrThrow("code"));
                map.parentCode = c.getString(c.getColumnIndexOrThrow("parentCode"));
                map.name = c.getString(c.getColumnIndexOrThrow("name"));
                map.type = c.getString(c.getColumnIndexOrThrow("type"));
                map.packagesUrl = c.getString(c.getColumnIndexOrThrow("packagesUrl"));
                map.fileSizes[0] = c.getLong(c.getColumnIndexOrThrow("skmSize"));
                map.fileSizes[1] = c.getLong(c.getColumnIndexOrThrow("zipSize"));
                map.fileSizes[2] = c.getLong(c.getColumnIndexOrThrow("txgSize"));
                map.bbLatMin = c.getDouble(c.getColumnIndexOrThrow("bbLatMin"));
                map.bbLatMax = c.getDouble(c.getColumnIndexOrThrow("bbLatMax"));
                map.bbLongMin = c.getDouble(c.getColumnIndexOrThrow("bbLongMin"));
                map.bbLongMax = c.getDouble(c.getColumnIndexOrThrow("bbLongMax"));
                // The stored state is one of the small SKToolsDownloadItem codes (0 to 6), so
                // narrowing to byte keeps its value.
                map.downloadState = (byte) c.getInt(c.getColumnIndexOrThrow("state"));
                map.noDownloadedBytes = c.getLong(c.getColumnIndexOrThrow("downloadedBytes"));
                map.downloadPath = c.getString(c.getColumnIndexOrThrow("downloadPath"));
                maps.put(map.code, map);
            }
        }
        // Callers must handle null rather than an empty map, both for an empty table and for a
        // type with no rows.
        return maps.isEmpty() ? null : maps;
    }

    /**
     * Removes every row, including the download state, byte count and path of each map.
     */
    public void deleteMaps() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Stores the parsed maps, each with its parent code from mapCodes or regionCodes.
     */
    public void insertMaps(List<MapDownloadResource> maps, Map<String, String> mapCodes,
                           Map<String, String> regionCodes, Context context) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (MapDownloadResource map : maps) {
                // mapCodes is checked first, and regionCodes only when the code is not a key
                // there. For example, a region "r1" stored with parent "c1" in regionCodes gets
                // "c1"; a code found in neither map gets null here.
                String parent = mapCodes.containsKey(map.code) ? mapCodes.get(map.code) : regionCodes.get(map.code);
                // A null parent becomes "", the value that marks a top-level entry.
                map.parentCode = parent == null ? "" : parent;
                ContentValues values = new ContentValues();
                values.put("code", map.code);
                values.put("parentCode", map.parentCode);
                values.put("name", map.name);
                values.put("type", map.type);
                values.put("packagesUrl", map.packagesUrl);
                values.put("skmSize", map.fileSizes[0]);
                values.put("zipSize", map.fileSizes[1]);
                values.put("txgSize", map.fileSizes[2]);
                values.put("bbLatMin", map.bbLatMin);
                values.put("bbLatMax", map.bbLatMax);
                values.put("bbLongMin", map.bbLongMin);
                values.put("bbLongMax", map.bbLongMax);
                // The state, bytes and path come from the object as given; a resource fresh from
                // MapDataParser has state 0, 0 bytes and a null path, so re-inserting the
                // catalogue resets the download columns of codes already stored.
                values.put("state", map.downloadState);
                values.put("downloadedBytes", map.noDownloadedBytes);
                values.put("downloadPath", map.downloadPath);
                // CONFLICT_REPLACE removes the old row with this code and inserts the new one, so
                // no duplicate codes are kept.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Only after every map is inserted is the transaction marked successful; an exception
            // before this point makes endTransaction roll back all rows written in the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores the map's download state, downloaded bytes and download folder. */
    public void updateMapResource(MapDownloadResource map) {
        ContentValues values = new ContentValues();
        values.put("state", map.getDownloadState());
        values.put("downloadedBytes", map.getNoDownloadedBytes());
        values.put("downloadPath", map.getDownloadPath());
        // Matches by code; if no row has this code, nothing is written.
        helper.getWritableDatabase().update(TABLE, values, "code = ?", new String[] {map.getCode()});
    }

    /** Sets every queued, downloading or paused map back to not queued, with no bytes. */
    public void clearResourcesInDownloadQueue() {
        // Rows in states 1, 2 or 3 (queued, downloading, paused) go back to 0 with 0 bytes. Their
        // downloadPath is kept, and rows in states 4 to 6 are not touched.
        ContentValues values = new ContentValues();
        values.put("state", 0);
        values.put("downloadedBytes", 0);
        helper.getWritableDatabase().update(TABLE, values, "state IN (?, ?, ?)", new String[] {"1", "2", "3"});
    }
}
