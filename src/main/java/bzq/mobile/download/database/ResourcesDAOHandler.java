/*
 * Opens the resources SQLite database as one process-wide instance and creates or recreates the
 * maps table defined by MapsDAO. Code gets the instance through getInstance and reaches the table
 * through getMapsDAO.
 */
package bzq.mobile.download.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the database of downloadable resources (the maps catalogue with each map's download state)
 * and hands out its DAO.
 */
public class ResourcesDAOHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "resources.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * The single instance, created on the first call to getInstance.
     */
    private static ResourcesDAOHandler instance;

    private final MapsDAO mapsDAO;

    private ResourcesDAOHandler(Context context) {
        // The application context is kept rather than the caller's, so the long-lived singleton
        // holds no shorter-lived context.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mapsDAO = new MapsDAO(this);
    }

    /**
     * synchronized, so two threads calling at once cannot create two helpers.
     */
    public static synchronized ResourcesDAOHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ResourcesDAOHandler(context);
        }
        return instance;
    }

    public MapsDAO getMapsDAO() {
        return mapsDAO;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MapsDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and builds it empty, losing the catalogue and every download
        // state.
        db.execSQL("DROP TABLE IF EXISTS " + MapsDAO.TABLE);
        onCreate(db);
    }
}
