package bzq.mobile.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import bzq.mobile.activity.AppDataRep;
import bzq.mobile.utils.Hotspot;

import java.util.ArrayList;

/**
 * DB_Manager : wrapper around DB_Handler.
 *
 * USER - Call Functions from DB_Manager for access to DB.
 */

public class DB_Manager {
    public static int MAX_LIST_SIZE = 200;
    private final double Month_MILISECONDS = 2.628E9; // a month in milliseconds
    private final double SevenDays_MILISECONDS = 1000 * 60 * 60 * 24 * 7; // 7 days in milliseconds
    /**
     * Static and mutable: every getHotspotFromDB call overwrites it with the radius it was given.
     */
    public static double DEFAULT_RADIUS_METERS = 250.0;
    private static DB_Manager instance;
    private static Context mContext;

    public DB_Manager() {
    }

    public static DB_Manager getDbManager(Context context) {
        if (instance == null)
            instance = new DB_Manager();

        // Replaced on every call, unlike the context kept by DB_Handler.
        mContext = context;
        return instance;
    }

    /**
     *
     * @param locationToRemove : hotspots whose MapSearchName differs from this are deleted.
     */

    public void removeHotspot(String locationToRemove) {
        SQLiteDatabase db = DB_Handler.getInstance(mContext).getDB();

        // SQL "NOT x = ?" is NULL when MapSearchName is NULL, so such rows are kept. A null
        // argument becomes the text "null" through String.valueOf.
        db.execSQL("delete from " + DB_Handler.TABLE_HOTSPOTS + " where not MapSearchName" + "=" + "?",
                new Object[]{String.valueOf(locationToRemove)});

    }
    /**
     *
     * @param hotspot : Hotspot to add.
     */
    public void addHotspot(Hotspot hotspot)
    {
        SQLiteDatabase db = DB_Handler.getInstance(mContext).getDB();
        ContentValues value = new ContentValues();
        value.put(DB_Handler.KEY_Latitude, hotspot.getLatitude());
        value.put(DB_Handler.KEY_Longitude, hotspot.getLongitude());
        value.put(DB_Handler.KEY_SiteAddress, hotspot.getSiteAddress());
        value.put(DB_Handler.KEY_SiteName, hotspot.getSiteName());
        value.put(DB_Handler.KEY_MapSearchName, hotspot.getMapSearchName());
        // Only these five columns are written, and the rest stay NULL. There is no duplicate
        // check, so adding the same hotspot twice stores two rows.
        db.insert(DB_Handler.TABLE_HOTSPOTS, null, value);
    }

    /**
     *
     * @param lat : latitude in wich the Hotspot are searched
     * @param lng : longitude in wich the Hotspot are searched
     * @param RADIUS_METERS : radius in meters.
     * @return result : Return 'square' hotspots from DB.
     *
     * We calculate a square around the center in order to filter the DB query by it.
     */
    public ArrayList<Hotspot> getHotspotFromDB(double lat, double lng, double RADIUS_METERS) {

        ArrayList<Hotspot> theList = new ArrayList<>();
        DEFAULT_RADIUS_METERS = RADIUS_METERS;
        // The cast applies before the division, so this is integer division: 250 m gives 12 rows,
        // 39 m gives 1, and under 20 m gives 0, which returns nothing.
        int limitSize = (int)Math.ceil(RADIUS_METERS) / 20;
        // x holds latitude and y holds longitude, both narrowed to float.
        PointF circleCenter = new PointF((float)lat, (float)lng);

        // Only x of north and south and only y of east and west are used, giving a box rather than
        // a circle. Corner rows can lie farther than the radius.
        PointF north = AppDataRep.calculateDerivedPosition(circleCenter, 1.0 * DEFAULT_RADIUS_METERS, 0);
        PointF east = AppDataRep.calculateDerivedPosition(circleCenter, 1.0 * DEFAULT_RADIUS_METERS, 90);
        PointF south = AppDataRep.calculateDerivedPosition(circleCenter, 1.0 * DEFAULT_RADIUS_METERS, 180);
        PointF west = AppDataRep.calculateDerivedPosition(circleCenter, 1.0 * DEFAULT_RADIUS_METERS, 270);

        // selectQuery filter data according to specifide hotspot fiels => see KEY in DB_Handler.
        String selectQuery = "SELECT * FROM "
                + DB_Handler.TABLE_HOTSPOTS + " WHERE "
                + DB_Handler.KEY_Latitude + " > " + String.valueOf(south.x) + " AND "
                + DB_Handler.KEY_Latitude + " < " + String.valueOf(north.x) + " AND "
                + DB_Handler.KEY_Longitude + " < " + String.valueOf(east.y) + " AND "
                + DB_Handler.KEY_Longitude + " > " + String.valueOf(west.y) + " ORDER BY RANDOM() LIMIT " + limitSize;
        SQLiteDatabase db = DB_Handler.getInstance(mContext).getDB();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                double latitude = cursor.getDouble(cursor.getColumnIndex(DB_Handler.KEY_Latitude));
                double longtitude = cursor.getDouble(cursor.getColumnIndex(DB_Handler.KEY_Longitude));
                String SiteName = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_SiteName));
                String SiteAddress = cursor.getString(cursor.getColumnIndex(DB_Handler.KEY_SiteAddress));
                // Only four columns are read back, so other hotspot fields are not filled from the
                // database.
                Hotspot thisSpot = new Hotspot(latitude, longtitude, SiteName, SiteAddress);
                theList.add(thisSpot);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return theList;
    }
}
