/*
 * Creates and versions the SQLite database that stores hotspot records in a single table, and
 * hands out one shared helper for it. Most KEY constants name that table's columns, both for the
 * create statement and for code that reads and writes rows. getDB opens the database, which makes
 * SQLiteOpenHelper run onCreate on first use or onUpgrade when DATABASE_VERSION has grown.
 */
package bzq.mobile.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_Handler extends SQLiteOpenHelper {
    // Constants & Singleton
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_WIFI = "wifi";
    public static final String KEY_DAY = "day";
    /**
     * Raising this number makes the next open call onUpgrade, which drops the hotspot table and
     * every row in it.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "NetworkAmountsDb";
    public static final String KEY_ID = "id";
    public static final String KEY_ZOMGID = "zomgid";
    public static final String KEY_SSID = "SSID";
    public static final String KEY_distance = "distance";
    public static final String KEY_PopID = "PopID";
    public static final String KEY_MACAddress = "MACAddress";
    public static final String KEY_Latitude = "Latitude";
    public static final String KEY_Longitude = "longitude";
    public static final String KEY_SiteAddress = "SiteAddress";
    public static final String KEY_SiteName = "SiteName";
    public static final String KEY_MapSearchName = "MapSearchName";
    public static final String KEY_SiteType = "SiteType";
    public static final String KEY_MediaAccessType = "MediaAccessType";
    public static final String KEY_ProviderName = "ProviderName";
    public static final String KEY_CustomerID = "CustomerID";
    public static final String KEY_SiteDescription = "SiteDescription";
    public static final String KEY_City = "City";
    public static final String KEY_UID = "UID";
    public static final String KEY_ImageUrl = "ImageUrl";

    public static final String TABLE_HOTSPOTS = "hotspots";
    private static DB_Handler instance;

    /**
     * Creates the helper on the first call only and keeps that call's Context; contexts passed
     * later are ignored.
     */
    public static DB_Handler getInstance(Context context) {
        if (instance == null)
            instance = new DB_Handler(context);
        return instance;
    }

    public DB_Handler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column autoincrements, so inserts that leave it out, as DB_Manager.addHotspot
        // does, get a new unique key.
        String CREATE_HOTSPOTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HOTSPOTS + " ( "
                + KEY_ID + " INTEGER  PRIMARY KEY AUTOINCREMENT ,"
                + KEY_ZOMGID + " INTEGER, "
                + KEY_SSID + " TEXT,"
                + KEY_PopID + " TEXT,"
                + KEY_Latitude + " REAL,"
                + KEY_Longitude + " REAL, "
                + KEY_SiteAddress + " TEXT, "
                + KEY_SiteName + " TEXT, "
                + KEY_MapSearchName + " TEXT, "
                + KEY_SiteType + " TEXT, "
                + KEY_MediaAccessType + " TEXT, "
                + KEY_ProviderName + " TEXT, "
                + KEY_CustomerID + " INTEGER, "
                + KEY_SiteDescription + " TEXT, "
                + KEY_MACAddress + " TEXT, "
                + KEY_distance + " REAL, "
                + KEY_ImageUrl + " TEXT )"
                ;
        db.execSQL(CREATE_HOTSPOTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new versions are ignored: any version change discards all stored hotspots
        // and rebuilds the empty table through onCreate.
        String upgrade = "Drop table if exists " + TABLE_HOTSPOTS;
        db.execSQL(upgrade);
        onCreate(db);
    }

    public SQLiteDatabase getDB() {
        // SQLiteOpenHelper caches the open database, so repeated calls return the same connection;
        // the first call triggers onCreate or onUpgrade.
        return this.getWritableDatabase();
    }

}
