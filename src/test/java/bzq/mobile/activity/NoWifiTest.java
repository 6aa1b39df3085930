/*
 * Tests the No_WIFI and No_WIFI2 screens against a Tel Aviv map saved under its English and Hebrew
 * names. With a hotspot longitude saved, each screen names the city and its button opens
 * offlineMapView. Without that longitude, No_WIFI shows a dialog and starts nothing. Without a
 * Hebrew name, it hides its text and button.
 */
package bzq.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import bzq.mobile.PWFApplication;
import bzq.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoWifiTest {
    private PWFApplication app;

    @Before
    public void setUp() throws Exception {
        app = MapsTestSupport.start();
        // The English name is what the coordinate keys end with, such as "Lon_Location_hotspotsTel
        // Aviv". The Hebrew name is what the screen's text shows.
        app.getSharedPreferences("shared_Pref_Indicate_Downloaded_Offline_Map", Context.MODE_PRIVATE).edit()
                .putString("Name_of_ownloaded_offline_map", "Tel Aviv").apply();
        app.getSharedPreferences("shared_Hotspots_And_Searched_Location", Context.MODE_PRIVATE).edit()
                .putString("HotspotsSearchedLocationHebrew", "תל אביב").apply();
    }

    @Test
    public void bothScreensShowTheSavedCityAndOpenItsMap() {
        // With a hotspot longitude saved for Tel Aviv, the button goes straight to the map.
        app.getSharedPreferences("shared_Pref_Location_Coordinates", Context.MODE_PRIVATE).edit()
                .putString("Lon_Location_hotspotsTel Aviv", "34.7794").apply();
        // Both screens use the same view ids and give the same result, so one loop checks each in
        // turn.
        for (Class<? extends Activity> type : new Class[] {No_WIFI.class, No_WIFI2.class}) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            assertEquals("במכשירך נשמרה מפת העיר תל אביב", ((TextView) screen.findViewById(R.id.TextView_MapCheck)).getText().toString());
            screen.findViewById(R.id.buttonBtn).performClick();
            assertEquals(offlineMapView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutHotspotCoordinatesItAsksToWait_withoutASavedMapItOffersNone() {
        Activity screen = Robolectric.buildActivity(No_WIFI.class).setup().get();
        screen.findViewById(R.id.buttonBtn).performClick();
        // Idles so the dialog the click shows exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("מפה ירדה"));
        // No activity was started, so the map does not open while the hotspot coordinate is
        // missing.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // Clearing the Hebrew name leaves no saved city to offer, so the text and button are both
        // GONE.
        app.getSharedPreferences("shared_Hotspots_And_Searched_Location", Context.MODE_PRIVATE).edit().clear().apply();
        screen = Robolectric.buildActivity(No_WIFI.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.TextView_MapCheck).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.buttonBtn).getVisibility());
    }
}
