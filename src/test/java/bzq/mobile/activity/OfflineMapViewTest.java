/*
 * Tests offlineMapView over a saved Tel Aviv map. Setup stores the map's bounding box and a
 * hotspot point in shared preferences and five hotspots in the database. openAt delivers a GPS fix
 * before the activity starts, so the map centres on the fix when it lies inside the box and on the
 * saved point otherwise. The markers load on an AsyncTask; the tests observe them through the map
 * surface's annotations, simulated drags and taps, and the details panel, and they check that
 * leaving the screen early keeps no location listener.
 */
package bzq.mobile.activity;

import static bzq.mobile.activity.MapsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import bzq.mobile.DB.DB_Manager;
import bzq.mobile.PWFApplication;
import bzq.mobile.R;
import bzq.mobile.utils.Hotspot;

import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapViewTest {
    /** Rabin Square, Dizengoff Center and Habima Square, close together; not the two far ones. */
    private static final List<String> NEARBY = Arrays.asList("32.0726,34.7794", "32.0754,34.7748", "32.0809,34.7806");

    private PWFApplication app;

    /** A saved Tel Aviv map (keys as the download writes them) and its hotspots, two of them far off. */
    @Before
    public void setUp() throws Exception {
        app = MapsTestSupport.start();
        app.getSharedPreferences("shared_Pref_Indicate_Downloaded_Offline_Map", Context.MODE_PRIVATE).edit()
                .putString("Downloaded_offline_map", "True").putString("Name_of_ownloaded_offline_map", "Tel Aviv").apply();
        // The box spans 32.03–32.15 in latitude and 34.74–34.85 in longitude. A fix at
        // 32.0809,34.7806 lies inside it; one at 32.794,34.9896 lies outside.
        app.getSharedPreferences("shared_Pref_Location_Coordinates", Context.MODE_PRIVATE).edit()
                .putString("Lat_Location_maxlatTel Aviv", "32.15").putString("Lat_Location_minlatTel Aviv", "32.03")
                .putString("Lat_Location_maxlonTel Aviv", "34.85").putString("Lat_Location_minlonTel Aviv", "34.74")
                .putString("Lat_Location_hotspotsTel Aviv", "32.0726").putString("Lon_Location_hotspotsTel Aviv", "34.7794")
                .apply();
        add("Rabin Square", "Ibn Gabirol St 69", 32.0809, 34.7806);
        add("Dizengoff Center", "Dizengoff St 50", 32.0754, 34.7748);
        add("Habima Square", "Tarsat Blvd 2", 32.0726, 34.7794);
        // Ramat Aviv Mall at 32.1125,34.796 and Jaffa Clock Tower at 32.055,34.7565 are inside the
        // box but farther from the centre, so neither may appear among the markers.
        add("Ramat Aviv Mall", "Einstein St 40", 32.1125, 34.796);
        add("Jaffa Clock Tower", "Yefet St 1", 32.055, 34.7565);
    }

    private void add(String name, String address, double lat, double lng) {
        // The ssid, region and type are the same for all five hotspots; only name, address and
        // position differ.
        DB_Manager.getDbManager(app).addHotspot(new Hotspot("ssid", lat, lng, "Tel Aviv", address, name, "Tel Aviv", "type"));
    }

    /** Opens the map with a first fix at this position, before the map surface is there. */
    private SKMapSurfaceView openAt(double lat, double lng) throws Exception {
        // Only create runs here, so the location fix can arrive before start.
        ActivityController<offlineMapView> screen = Robolectric.buildActivity(offlineMapView.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the location listeners the activity registered during create.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The rest of the lifecycle, through visible, lays out the map surface, which then uses
        // the fix it already received.
        screen.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return ((SKMapViewHolder) screen.get().findViewById(R.id.mapView)).getMapSurfaceView();
    }

    /** Where the markers on the map are, sorted. */
    private static List<String> markers(SKMapSurfaceView map) {
        List<String> places = new ArrayList<>();
        for (SKAnnotation annotation : map.getAnnotations()) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
            places.add(String.format(Locale.ROOT, "%.4f,%.4f", annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude()));
        }
        Collections.sort(places);
        return places;
    }

    private static String text(offlineMapView screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A drag from (x, y) to (toX, toY) in four equal steps over 5 ms. Equal start and end points
     * make a tap.
     */
    private static void touch(View view, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void insideTheMapAPanShowsTheNearbyHotspots_aTapShowsTheDetails() throws Exception {
        // 32.0809,34.7806 is inside the saved box, so the map centres on the fix at zoom 15 and
        // shows the current position.
        SKMapSurfaceView map = openAt(32.0809, 34.7806);
        SKCoordinateRegion region = map.getCurrentMapRegion();
        assertEquals(32.0809, region.getCenter().getLatitude(), 1e-6);
        assertEquals(15f, region.getZoomLevel(), 0);
        assertTrue(map.getMapSettings().isCurrentPositionShown());
        assertTrue(map.getAnnotations().isEmpty());
        offlineMapView screen = (offlineMapView) map.getContext();
        // nothing loads until a pan, so the loader is stopped
        assertEquals(View.GONE, screen.findViewById(R.id.animation_view_offline_map_view).getVisibility());

        // the first pan is the reference, the second one, far enough, loads the hotspots around the centre;
        // the load's worker thread leaves the markers to the main thread, where taps read them
        int[] markersWhenTheWorkerEnds = {-1};
        // Runs each AsyncTask's background work on a real thread, joins it, and then records the
        // marker count before any main-thread result is handled. A count of 0 shows the worker
        // leaves adding markers to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            markersWhenTheWorkerEnds[0] = map.getAnnotations().size();
        });
        // Both drags start at the centre and move 30 px and then 40 px to the left.
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        touch(map, cx, cy, cx - 30, cy);
        touch(map, cx, cy, cx - 40, cy);
        assertEquals(0, markersWhenTheWorkerEnds[0]);
        // The markers appear only after the main looper handles the load's result.
        waitFor("the markers", () -> !map.getAnnotations().isEmpty());
        assertEquals(NEARBY, markers(map));

        // a tap on one marker, then on another
        for (double lat : new double[] {32.0754, 32.0726}) {
            for (SKAnnotation marker : map.getAnnotations()) {
                // Taps the marker at this latitude. The last tap lands on Habima Square at
                // 32.0726, so its details are the ones shown.
                if (marker.getLocation().getLatitude() == lat) {
                    SKScreenPoint p = map.coordinateToPoint(marker.getLocation());
                    touch(map, p.getX(), p.getY(), p.getX(), p.getY());
                }
            }
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hotspotMarkerDetails).getVisibility());
        assertEquals("Habima Square", text(screen, R.id.hotspot_details_hotspot_location_name));
        assertEquals("Tarsat Blvd 2", text(screen, R.id.hotspot_details_hotspot_location_details));
        // The taps leave the markers unchanged.
        assertEquals(NEARBY, markers(map));

        // another pan far enough loads the same hotspots again: they replace the markers there
        touch(map, cx, cy, cx - 40, cy);
        // The loader animation turning GONE marks the end of this load.
        waitFor("the loader stopped", () -> screen.findViewById(R.id.animation_view_offline_map_view).getVisibility() == View.GONE);
        assertEquals(NEARBY, markers(map));
    }

    @Test
    public void outsideTheMapItCentresOnTheSavedPointWithItsHotspots() throws Exception {
        // 32.794,34.9896 is outside the box, so the map centres on the saved hotspot point instead
        // of the fix.
        SKMapSurfaceView map = openAt(32.794, 34.9896);
        SKCoordinateRegion region = map.getCurrentMapRegion();
        assertEquals(32.0726, region.getCenter().getLatitude(), 1e-6);
        assertEquals(34.7794, region.getCenter().getLongitude(), 1e-6);
        // Advances the main looper's clock by two seconds so delayed work runs. Here the markers
        // load without any pan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the markers", () -> !map.getAnnotations().isEmpty());
        assertEquals(NEARBY, markers(map));
    }

    @Test
    public void leavingBeforeTheMapAndTheFirstFix() {
        // With no fix and no visible(), the map surface is never created.
        ActivityController<offlineMapView> screen = Robolectric.buildActivity(offlineMapView.class).create().start().resume();
        // paused before the map surface is there: nothing to clear, no crash
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        screen.stop().destroy();
        // no location updates are left asked for
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every location update requested during create or resume was removed again by pause, stop
        // or destroy.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
