/*
 * Drives DownloadMapsActivity in Robolectric against the HTTP server that MapsTestSupport starts.
 * Most tests first fetch the cities list into MapResourcesSingleton, as the main screen does, then
 * build the activity, wait for the maps catalogue and pick a city through the search field. The
 * helpers read back what a pick, a download or a cancel leaves behind: labels and visibilities on
 * screen, the shared preferences the download writes, the installed SKMaps packages, the hotspot
 * rows in the database and the Volley dispatcher threads. waitFor pumps the main looper while
 * worker and server threads run, so assertions made after it see the settled state.
 */
package bzq.mobile.activity;

import static bzq.mobile.activity.MapsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import bzq.mobile.DB.DB_Handler;
import bzq.mobile.PWFApplication;
import bzq.mobile.R;
import bzq.mobile.api.ApiListener;
import bzq.mobile.api.Utils;
import bzq.mobile.download.SKToolsDownloadItem;
import bzq.mobile.download.database.DownloadResource;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadMapsActivityTest {
    /**
     * Application returned by MapsTestSupport.start, with every static singleton the screen uses
     * reset for this test.
     */
    private PWFApplication app;

    @Before
    public void setUp() throws Exception {
        // Resetting the singletons here keeps an earlier test's catalogue, queue or database
        // handle out of this test.
        app = MapsTestSupport.start();
    }

    /** Opens the screen after the main screen's prefetch of the cities list. */
    private DownloadMapsActivity open() throws Exception {
        // Stores the reply in MapResourcesSingleton.locationsApiJson, where the main screen's
        // prefetch would put it. onFail leaves the field null, so the wait below then fails after
        // its 20-second deadline.
        Utils.performAPI(app, Request.Method.POST, new JSONObject().put("", ""), System.getProperty("server.url") + "/api/cities/getcities",
                new ApiListener() {
                    public void onSuccess(JSONObject reply) {
                        MapResourcesSingleton.locationsApiJson = reply;
                    }

                    public void onFail() {
                    }
                });
        waitFor("the cities list", () -> MapResourcesSingleton.locationsApiJson != null);
        // setup runs create, start, postCreate, resume and visible. The catalogue is still loading
        // after it returns, which is why the next wait is on MapResourceSingletonFinished.
        DownloadMapsActivity a = Robolectric.buildActivity(DownloadMapsActivity.class).setup().get();
        waitFor("the maps catalogue", () -> MapResourcesSingleton.MapResourceSingletonFinished);
        return a;
    }

    private static HashSet<Object> searchList(DownloadMapsActivity a) {
        // Collects every entry the search field's adapter offers into a set, so neither order nor
        // duplicates affect the comparison.
        ListAdapter adapter = ((AutoCompleteTextView) a.findViewById(R.id.autocomplete_country)).getAdapter();
        HashSet<Object> names = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i));
        return names;
    }

    /** What the search field does when the user taps an entry of its list. */
    private static void pick(DownloadMapsActivity a, String city) {
        AutoCompleteTextView search = a.findViewById(R.id.autocomplete_country);
        // The listener gets null views and position 0, so this helper only works while the
        // activity's listener takes the city from the field's text rather than from the position.
        search.setText(city);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private static String text(DownloadMapsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean visible(DownloadMapsActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static DownloadResource resource(String name) {
        // Looks the package up by its English city name, such as "Tel Aviv". A name missing from
        // the map throws a NullPointerException here.
        return MapResourcesSingleton.engSkobblerPackageMap.get(name).downloadResource;
    }

    private static String installed() {
        StringBuilder codes = new StringBuilder();
        // Space-separated and trimmed, so one installed map equals its bare code, such as "ILTLV",
        // and no installed map gives an empty string.
        for (SKPackage p : SKPackageManager.getInstance().getInstalledPackages()) codes.append(p.getName()).append(' ');
        return codes.toString().trim();
    }

    private long hotspotRows(String city) {
        // Counts only rows whose MapSearchName is this English name, so a city whose map was
        // replaced counts zero.
        return DatabaseUtils.queryNumEntries(DB_Handler.getInstance(app).getDB(), "hotspots", "MapSearchName = ?",
                new String[] {city});
    }

    private static int volleyDispatchers() {
        int n = 0;
        // Each started Volley RequestQueue runs its own NetworkDispatcher threads, so this count
        // grows whenever a call builds a new queue.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof NetworkDispatcher) n++;
        return n;
    }

    @Test
    public void apiCallsShareOneRequestQueueAndKeepTheCertificateChecks() throws Exception {
        // Taken before any API call, so the identity checks at the end show whether a call
        // replaced the process-wide TLS factory or hostname verifier.
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();
        open();
        // Counted after open() has already made the queue, so reusing it on the second call leaves
        // the count unchanged.
        int dispatchers = volleyDispatchers();
        final JSONObject[] reply = new JSONObject[1];
        Utils.performAPI(app, Request.Method.POST, new JSONObject().put("", ""), System.getProperty("server.url") + "/api/cities/getcities",
                new ApiListener() {
                    public void onSuccess(JSONObject json) {
                        reply[0] = json;
                    }

                    public void onFail() {
                    }
                });
        waitFor("the second cities list", () -> reply[0] != null);
        assertEquals(dispatchers, volleyDispatchers());
        assertSame(tls, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void searchListsTheStandInCitiesAndAPickShowsItsSize() throws Exception {
        // only the Hebrew names, the English keys are left out
        HashSet<Object> cities = new HashSet<>(Arrays.asList("תל אביב", "תל אביב יפו", "חיפה", "אילת"));
        // The first opening builds the list from the prefetched JSON. The second opening below
        // must produce the same set without another prefetch.
        assertEquals(cities, searchList(open()));
        // and again on the next opening
        DownloadMapsActivity a = Robolectric.buildActivity(DownloadMapsActivity.class).setup().get();
        assertEquals(cities, searchList(a));

        // The Hebrew name for Tel Aviv-Yafo resolves to the English key "Tel Aviv", which is saved
        // as the name to continue downloading.
        pick(a, "תל אביב יפו");
        assertEquals("תל אביב יפו", text(a, R.id.MapName1));
        // 3200 KB of .skm plus the small .zip
        assertEquals("3M", text(a, R.id.textView5));
        // The download button shows for a city whose package is in the catalogue.
        assertTrue(visible(a, R.id.linearLayoutInnerButton));
        assertEquals("Tel Aviv", prefs("shared_Pref_Indicate_Downloaded_Offline_Map").getString("name_to_continue_download", ""));
    }

    @Test
    public void okDownloadsTheMapAndItsHotspots_aSecondCityReplacesTheFirst() throws Exception {
        DownloadMapsActivity a = open();
        pick(a, "תל אביב");
        // The click starts the map download together with the hotspots and centre requests.
        // MapShowBottomButton becomes visible once the install has finished, and the wait keys on
        // that.
        a.findViewById(R.id.linearLayoutInnerButton).performClick();
        waitFor("Tel Aviv installed", () -> visible(a, R.id.MapShowBottomButton));
        assertEquals("ILTLV", installed());
        File maps = new File(SKMaps.getInstance().getMapInitSettings().getMapsPath());
        // Over 3,000,000 bytes means the full .skm was moved from downloads/ into packages/ILTLV.
        // The map.json check shows the zip was unpacked beside it.
        assertTrue(new File(maps, "packages/ILTLV/ILTLV.skm").length() > 3000000);
        assertTrue(new File(maps, "packages/ILTLV/ILTLV/map.json").isFile());
        assertFalse(new File(maps, "downloads/ILTLV.skm").exists());
        // Eight hotspot rows are stored under the English name, not the Hebrew one that was
        // picked.
        assertEquals(8, hotspotRows("Tel Aviv"));
        SharedPreferences saved = prefs("shared_Pref_Indicate_Downloaded_Offline_Map");
        // The keys are spelled exactly as the activity writes them. Any change to them must be
        // made in both places.
        assertEquals("True", saved.getString("Downloaded_offline_map", ""));
        assertEquals("Tel Aviv", saved.getString("Name_of_ownloaded_offline_map", ""));
        assertEquals("תל אביב", prefs("shared_Hotspots_And_Searched_Location").getString("HotspotsSearchedLocationHebrew", ""));
        SharedPreferences coordinates = prefs("shared_Pref_Location_Coordinates");
        // the bounding box and its centre from the catalogue, the centre from the geo service
        assertEquals("32.15", coordinates.getString("Lat_Location_maxlatTel Aviv", ""));
        assertEquals("34.795", coordinates.getString("Lon_Location_CalculatedTel Aviv", ""));
        assertEquals("32.0853", coordinates.getString("Lat_LocationTel Aviv", ""));
        assertEquals("תל אביב", text(a, R.id.text_General1_1));
        // An empty JSON array means the finished download was taken off the persisted queue.
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("downloadQueue", ""));

        // Haifa is picked while Tel Aviv is installed, to check how one city replaces another.
        pick(a, "חיפה");
        assertEquals("2M", text(a, R.id.textView5));
        a.findViewById(R.id.linearLayoutInnerButton).performClick();
        waitFor("Haifa installed", () -> visible(a, R.id.MapShowBottomButton));
        // Only ILHFA remains, so installing a second city removes the first package.
        assertEquals("ILHFA", installed());
        // Tel Aviv's rows are deleted. Its coordinate keys are set to empty strings rather than
        // removed, because the default "none" would come back if they were missing.
        assertEquals(0, hotspotRows("Tel Aviv"));
        assertEquals(6, hotspotRows("Haifa"));
        assertEquals("Haifa", saved.getString("Name_of_ownloaded_offline_map", ""));
        assertEquals("", coordinates.getString("Lat_Location_hotspotsTel Aviv", "none"));
        assertEquals("", coordinates.getString("Lat_LocationTel Aviv", "none"));
        // Parsed and compared with a tolerance, so extra digits in the stored string do not fail
        // the check.
        assertEquals(32.79, Double.parseDouble(coordinates.getString("Lat_Location_CalculatedHaifa", "")), 1e-9);
        assertEquals("חיפה", text(a, R.id.text_General1_1));
    }

    @Test
    public void aMapMissingFromTheCodesMapIsInstalledAndItsBoxStored() throws Exception {
        DownloadMapsActivity a = open();
        pick(a, "תל אביב");
        // With ILTLV gone from codesMap, the install must still happen and the bounding box must
        // still come from the catalogue. The wait therefore keys on the saved flag rather than the
        // show-map button.
        MapResourcesSingleton.codesMap.remove("ILTLV");
        a.findViewById(R.id.linearLayoutInnerButton).performClick();
        waitFor("Tel Aviv installed", () -> "True".equals(
                prefs("shared_Pref_Indicate_Downloaded_Offline_Map").getString("Downloaded_offline_map", "")));
        assertEquals("ILTLV", installed());
        assertEquals("32.15", prefs("shared_Pref_Location_Coordinates").getString("Lat_Location_maxlatTel Aviv", ""));
    }

    @Test
    public void tappingTheProgressRowCancelsARunningDownload() throws Exception {
        // The private routes map is read so the original endpoints can be wrapped here and put
        // back in the finally block.
        StandInServer server = StandInServer.start();
        Field field = StandInServer.class.getDeclaredField("routes");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, StandInServer.Endpoint> routes = (Map<String, StandInServer.Endpoint>) field.get(server);
        StandInServer.Endpoint files = routes.get("/maps/packages/"), hotspots = routes.get("/api/geo/zip"),
                geo = routes.get("/api/geo/getgeo");
        // the map file, the hotspots and the centre are held back until the user has cancelled
        CountDownLatch mapGate = new CountDownLatch(1), geoGate = new CountDownLatch(1), hotspotsGate = new CountDownLatch(1);
        // Each wrapped route blocks its server thread on a latch and then serves the original
        // reply. Holding the map file keeps the download running until the progress row is tapped.
        server.route("/maps/packages/ILTLV.skm", r -> { mapGate.await(); return files.handle(r); });
        server.route("/api/geo/zip", r -> { hotspotsGate.await(); return hotspots.handle(r); });
        server.route("/api/geo/getgeo", r -> { geoGate.await(); return geo.handle(r); });
        try {
            DownloadMapsActivity a = open();
            pick(a, "תל אביב");
            a.findViewById(R.id.linearLayoutInnerButton).performClick();
            // DOWNLOADING shows the map request has started and is now blocked at the gate.
            waitFor("the download", () -> resource("Tel Aviv").getDownloadState() == SKToolsDownloadItem.DOWNLOADING);

            // The cancel comes before the map file is released, so the released bytes reach a
            // download that is already cancelled.
            a.findViewById(R.id.linearLayoutInnerDownloadProgress1).performClick();
            mapGate.countDown();
            // Both conditions must hold. The state can reach NOT_QUEUED while the manager's
            // process is still winding down.
            waitFor("the cancel", () -> resource("Tel Aviv").getDownloadState() == SKToolsDownloadItem.NOT_QUEUED
                    && !a.singMapResources.getDownloadManager().isDownloadProcessRunning());
            // their replies still come, and are stored without a crash
            geoGate.countDown();
            // The test checks that the key exists, not its value. Only the fact that the late
            // centre reply is still saved matters here.
            waitFor("the centre", () -> prefs("shared_Pref_Location_Coordinates").contains("Lat_LocationTel Aviv"));
            hotspotsGate.countDown();
            // finishedThreadHotspots shows that the hotspots worker ran to its end after the
            // cancel.
            waitFor("the hotspots", () -> prefs("shared_Hotspots_And_Searched_Location").getBoolean("finishedThreadHotspots", false));

            // After the cancel, no package is installed and no partial .skm is left in downloads/.
            assertEquals("", installed());
            assertFalse(new File(SKMaps.getInstance().getMapInitSettings().getMapsPath(), "downloads/ILTLV.skm").exists());
            assertTrue(visible(a, R.id.linearLayoutInnerButton));
            assertFalse(visible(a, R.id.MapShowBottomButton));
            assertTrue(a.findViewById(R.id.autocomplete_country).isEnabled());
            assertEquals("", prefs("shared_Pref_Indicate_Downloaded_Offline_Map").getString("Downloaded_offline_map", ""));
            assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("downloadQueue", ""));
        } finally {
            mapGate.countDown();
            geoGate.countDown();
            hotspotsGate.countDown();
            server.route("/maps/packages/ILTLV.skm", files);
            server.route("/api/geo/zip", hotspots);
            server.route("/api/geo/getgeo", geo);
        }
    }

    @Test
    public void errorPaths_noNetworkDialogAndACityWithoutMap() throws Exception {
        // a queue left from a map the catalogue no longer has
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("downloadQueue", "[\"ILGONE\"]").commit();
        DownloadMapsActivity a = open();
        pick(a, "אילת");
        // Eilat is in the cities list but has no map package
        assertFalse(visible(a, R.id.linearLayoutButtonMapss));
        // A city without a package saves "Not Available" in place of an English name.
        assertEquals("Not Available", prefs("shared_Pref_Indicate_Downloaded_Offline_Map").getString("name_to_continue_download", ""));

        pick(a, "חיפה");
        // With no active network, the click shows the dialog instead of starting a download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.linearLayoutInnerButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("האינטרנט אינו זמין"));
        // The search field stays disabled while the dialog is open. The negative button enables it
        // again.
        assertFalse(a.findViewById(R.id.autocomplete_country).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the button click left queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.autocomplete_country).isEnabled());
        assertTrue(visible(a, R.id.linearLayoutInnerButton));
        assertFalse(a.singMapResources.getDownloadManager().isDownloadProcessRunning());
        // The dialog path leaves Haifa's download state at 0 and no download process running.
        assertEquals(0, resource("Haifa").getDownloadState());
    }

    @Test
    public void aCatalogueThatCannotBeFetchedEndsTheWait() throws Exception {
        // The app is pointed at port 1 on localhost, so the catalogue request fails. The wait
        // shows that the failure still sets MapResourceSingletonFinished.
        System.setProperty(StandInServer.SETTING, "https://127.0.0.1:1");
        DownloadMapsActivity a = Robolectric.buildActivity(DownloadMapsActivity.class).setup().get();
        waitFor("the maps catalogue", () -> MapResourcesSingleton.MapResourceSingletonFinished);
        pick(a, "חיפה");
        // When the catalogue could not be fetched, the download animation is hidden and the picked
        // city is saved as "Not Available".
        assertFalse(visible(a, R.id.animation_view_Maps_Download));
        assertEquals("Not Available", prefs("shared_Pref_Indicate_Downloaded_Offline_Map").getString("name_to_continue_download", ""));
    }
}
