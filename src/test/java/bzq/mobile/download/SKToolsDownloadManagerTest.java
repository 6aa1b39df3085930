/*
 * Runs SKToolsDownloadManager against StandInServer through MapsTestSupport, recording each
 * listener call as a short string in events so the order of calls can be compared in one
 * assertion. Runs of progress calls with the same state collapse into one entry. onFirstBytes lets
 * a test pause or cancel everything from the first progress call that has bytes, and clears itself
 * after that. item builds a download item by parsing a catalogue with MapDataParser, either from
 * the server's maps JSON or from a given stream. Downloads run off the test thread, so the tests
 * use waitFor to poll isDownloadProcessRunning.
 */
package bzq.mobile.download;

import static bzq.mobile.activity.MapsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bzq.mobile.activity.MapsTestSupport;
import bzq.mobile.download.database.MapDataParser;
import bzq.mobile.download.database.MapDownloadResource;

import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SKToolsDownloadManagerTest {
    /**
     * Synchronized because listener calls arrive on the download thread while the test thread
     * reads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * volatile so the download thread sees the value the test thread writes.
     */
    private volatile String onFirstBytes = "";
    private SKToolsDownloadManager manager;
    private String downloads;

    @Before
    public void setUp() throws Exception {
        MapsTestSupport.start();
        downloads = SKMaps.getInstance().getMapInitSettings().getMapsPath() + "downloads/";
        manager = SKToolsDownloadManager.getInstance(new SKToolsDownloadListener() {
            public void onDownloadProgress(SKToolsDownloadItem item) {
                if (item.getNoDownloadedBytes() > 0 && onFirstBytes.equals("pause")) manager.pauseDownloadThread();
                if (item.getNoDownloadedBytes() > 0 && onFirstBytes.equals("cancel all")) manager.cancelAllDownloads();
                if (item.getNoDownloadedBytes() > 0) onFirstBytes = "";
                // Consecutive progress calls in the same state make one entry, so the number of
                // byte chunks received does not change the expected list.
                if (events.isEmpty() || !events.get(events.size() - 1).equals("progress " + item.getDownloadState())) {
                    events.add("progress " + item.getDownloadState());
                }
            }
            public void onDownloadCancelled(String code) { events.add("cancelled " + code); }
            public void onDownloadPaused(SKToolsDownloadItem item) { events.add("paused " + item.getDownloadState()); }
            public void onInternetConnectionFailed(SKToolsDownloadItem item, boolean responded) { events.add("failed " + responded); }
            public void onAllDownloadsCancelled() { events.add("all cancelled"); }
            public void onNotEnoughMemoryOnCurrentStorage(SKToolsDownloadItem item) { events.add("no memory"); }
            public void onInstallStarted(SKToolsDownloadItem item) { events.add("install " + item.getDownloadState()); }
            public void onInstallFinished(SKToolsDownloadItem item) { events.add("installed " + item.getDownloadState()); }
        });
    }

    private SKToolsDownloadItem item(String code, InputStream catalogue) throws Exception {
        List<MapDownloadResource> maps = new ArrayList<>();
        new MapDataParser().parseMapJsonData(maps, new HashMap<String, String>(), new HashMap<String, String>(), catalogue);
        for (MapDownloadResource map : maps) {
            if (map.getCode().equals(code)) {
                // Downloads go under downloads/ in the maps path, where the tests look for partial
                // files.
                map.setDownloadPath(downloads);
                return map.toDownloadItem();
            }
        }
        // A code absent from the catalogue fails the test with that code as the message.
        throw new AssertionError(code);
    }

    private SKToolsDownloadItem item(String code) throws Exception {
        return item(code, new URL(SKPackageManager.getInstance().getMapsJSONPathForCurrentVersion()).openStream());
    }

    @Test
    public void aPausedDownloadGoesOnWhereItStoppedThenInstalls() throws Exception {
        SKToolsDownloadItem haifa = item("ILHFA");
        // The listener pauses on the first bytes, so the partial file is more than zero bytes and
        // less than the first step's size.
        onFirstBytes = "pause";
        manager.startDownload(Collections.singletonList(haifa));
        waitFor("the pause", () -> !manager.isDownloadProcessRunning());
        assertEquals("[progress 2, paused 3]", events.toString());
        long partial = new File(downloads, "ILHFA.skm").length();
        assertTrue(partial > 0 && partial < haifa.getSteps().get(0).size);

        // Starting the same item again must resume rather than restart, and then install.
        manager.startDownload(Collections.singletonList(haifa));
        waitFor("the install", () -> !manager.isDownloadProcessRunning());
        assertEquals("[progress 2, paused 3, progress 2, progress 4, install 5, installed 6]", events.toString());
        boolean resumed = false;
        // The server must have received a Range request beginning at the partial length. For
        // example, with 1000 bytes on disk, bytes=1000-.
        for (StandInServer.Request r : StandInServer.start().received) {
            resumed |= r.path.equals("/maps/packages/ILHFA.skm") && ("bytes=" + partial + "-").equals(r.header("Range"));
        }
        assertTrue("the rest of the file was asked for", resumed);
        // The installed package has the full 2300 KiB, and the partial file under downloads is
        // gone.
        assertEquals(2300 * 1024, new File(SKMaps.getInstance().getMapInitSettings().getMapsPath(), "packages/ILHFA/ILHFA.skm").length());
        assertFalse(new File(downloads, "ILHFA.skm").exists());
    }

    @Test
    public void aMissingFileStopsTheThread_cancelAllDropsTheQueueAndItsFiles() throws Exception {
        // A catalogue whose packagesUrl points at a path with no files, so the first request is
        // answered with a failure and responded is true.
        String missing = "{\"packagesUrl\":\"" + StandInServer.start().httpsUrl() + "/maps/none/\",\"maps\":[{\"code\":\"ILTLV\","
                + "\"type\":\"city\",\"name\":\"Tel Aviv\",\"parent\":\"IL\",\"sizes\":[10,10,10]}]}";
        manager.startDownload(Collections.singletonList(item("ILTLV", new ByteArrayInputStream(missing.getBytes(StandardCharsets.UTF_8)))));
        waitFor("the failure", () -> !manager.isDownloadProcessRunning());
        assertEquals("[progress 2, failed true]", events.toString());
        assertFalse("a new start takes the queue again", manager.cancelAllDownloads());

        events.clear();
        // Cancel-all fires on ILTLV's first bytes. It stops both queued items, resets the first
        // item's state to 0, deletes its partial file and leaves nothing installed.
        onFirstBytes = "cancel all";
        List<SKToolsDownloadItem> items = new ArrayList<>();
        items.add(item("ILTLV"));
        items.add(item("ILHFA"));
        manager.startDownload(items);
        waitFor("the cancel", () -> !manager.isDownloadProcessRunning());
        assertEquals("[progress 2, all cancelled]", events.toString());
        assertEquals(0, items.get(0).getDownloadState());
        assertFalse(new File(downloads, "ILTLV.skm").exists());
        assertEquals(0, SKPackageManager.getInstance().getInstalledPackages().length);
    }
}
