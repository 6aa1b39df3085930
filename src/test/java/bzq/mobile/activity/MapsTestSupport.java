/*
 * Prepares each maps test: it starts the HTTP server, grants location and storage permissions, and
 * writes fresh values into the static fields of MapResourcesSingleton, SKToolsDownloadManager,
 * ResourcesDAOHandler, DB_Handler and DownloadMapsActivity, so nothing from an earlier test
 * carries over. waitFor then lets a test wait on work done by worker and server threads.
 */
package bzq.mobile.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import bzq.mobile.DB.DB_Handler;
import bzq.mobile.PWFApplication;
import bzq.mobile.download.SKToolsDownloadManager;
import bzq.mobile.download.database.ResourcesDAOHandler;

import com.skobbler.ngx.SKMaps;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Shared set-up of the maps tests: the stand-in server, permissions, and singletons made fresh. */
public final class MapsTestSupport {

    /**
     * Call this first in each setup, before any activity or DB_Handler is used; otherwise they
     * would pick up instances left by an earlier test.
     */
    public static PWFApplication start() throws Exception {
        StandInServer.start();
        PWFApplication app = (PWFApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        set(MapResourcesSingleton.class, "instance", null);
        set(MapResourcesSingleton.class, "allMapResources", null);
        set(MapResourcesSingleton.class, "codesMap", new HashMap<>());
        set(MapResourcesSingleton.class, "engSkobblerPackageMap", new HashMap<>());
        set(MapResourcesSingleton.class, "activeDownloads", new ArrayList<>());
        set(MapResourcesSingleton.class, "MapResourceSingletonFinished", false);
        set(MapResourcesSingleton.class, "locationsApiJson", null);
        set(SKToolsDownloadManager.class, "instance", null);
        set(ResourcesDAOHandler.class, "instance", null);
        set(DB_Handler.class, "instance", null);
        set(DownloadMapsActivity.class, "alertDialog", null);
        // the maps folder of this test's application
        SKMaps.getInstance().initializeSKMaps(app, app);
        return app;
    }

    /**
     * Reflection reaches private fields too. Null is passed as the target because every field set
     * here is static.
     */
    static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (worker threads and the server run meanwhile). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 20-second deadline. When it passes, the assertion names what was awaited instead of
        // letting the test hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling delivers callbacks posted to the main thread. The 10 ms sleep gives worker
            // and server threads time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the condition holds, so anything the final callback posted also runs
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
