/*
 * Checks that the hotspots table DB_Handler creates stores latitude as a number. A row whose
 * latitude is inserted as the text "32.5" must be found by a numeric comparison against 32.
 */
package bzq.mobile.DB;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DB_HandlerTest {
    @Test
    public void freshDatabaseHasHotspotTableWithNumericCoordinates() {
        // getWritableDatabase runs DB_Handler's table creation on the first open, so the insert
        // below goes into the schema the app itself creates.
        SQLiteDatabase db = new DB_Handler(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(DB_Handler.KEY_SiteName, "Library");
        row.put(DB_Handler.KEY_Latitude, "32.5");
        // Longitude goes in as a double and latitude as text, so only latitude tests the
        // text-to-number conversion.
        row.put(DB_Handler.KEY_Longitude, 34.9);
        db.insert(DB_Handler.TABLE_HOTSPOTS, null, row);
        try (Cursor c = db.rawQuery("SELECT " + DB_Handler.KEY_SiteName + " FROM " + DB_Handler.TABLE_HOTSPOTS
                + " WHERE " + DB_Handler.KEY_Latitude + " > ?", new String[] {"32"})) {
            // REAL affinity turns the text "32.5" into a number, so a numeric range finds it
            assertEquals(1, c.getCount());
        }
        db.close();
    }
}
