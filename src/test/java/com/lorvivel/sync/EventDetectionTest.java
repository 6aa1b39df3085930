/*
 * Drives the SDK's event engine end to end under Robolectric. setUp signs in with an SDK token,
 * installs a package that can receive subscriber broadcasts, and runs the three fetch commands
 * until their done broadcasts appear. Tests feed channel data or a received record to
 * RatatouilleTracker and pump LorvivelService with run. They then check three things: the events
 * SdkBackend holds (posted), rows in the SDK database (rows), and broadcasts recorded by the
 * shadow application. The running map keeps one service controller across run calls. A test that
 * posts events ends with answered, so late responses land in its own database.
 */
package com.lorvivel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.database.DatabaseManager;
import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.android.database.EventSubscriberTable;
import com.lorvivel.android.database.NetworkPendingCommandsTable;
import com.lorvivel.android.object.ClientEventRecord;
import com.lorvivel.android.object.WrappedActionEventResponse;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.MiscEventsService;
import com.lorvivel.sdk.object.EventDefinition;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.SdkBackend;

/**
 * Channel data reaches the event engine; the events it reports are stored, posted to the stand-in
 * server and broadcast, with their derived events, to the installed apps subscribed to them.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetectionTest {

    /**
     * Action of the per-event broadcasts; the tests filter recorded intents by it and read the
     * event name and metadata from their extras.
     */
    private static final String EVENT = "com.lorvivel.android.ACTION_LORVIVEL_EVENT";
    private Application app;
    /**
     * Keyed by service class name: run creates the LorvivelService controller once and keeps it
     * here, which is how a test later reaches the live service instance to read its pending
     * commands.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // reset hands back a fresh Application; SdkBackend.load then fills the data the fetch
        // commands read, and the token set next is what their requests authenticate with.
        app = SdkTestSupport.reset();
        SdkBackend.load();
        AuthManager.getInstance(app).setSdkToken("sdk-token");
        // A package the authorized-app fetch can resolve, so subscriber broadcasts have a target;
        // the first test asserts its event intents are addressed to this package name.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        // the server's definitions, nodes and authorized apps (app-maps subscribes to chargerConnected)
        for (int code : new int[]{25, 3, 4}) {
            // startService only queues the intent in Robolectric; nothing runs until run takes it
            // off the started-service queue.
            app.startService(new Intent(app, LorvivelService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", code));
        }
        // Waits for all three done broadcasts, since events are later matched against the stored
        // definitions and subscribers these fetches write.
        run(() -> broadcasts("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE") > 0 && broadcasts("com.lorvivel.android.ACTION_NODES_UPDATE") > 0
                && broadcasts("com.lorvivel.android.ACTION_AUTRIZED_APP_UPDATE") > 0);
        // Drops setUp's broadcasts so checks such as broadcasts(EVENT) == 0 and the collected
        // intent lists see only what the test itself caused.
        shadowOf(app).clearBroadcastIntents();
    }

    /** Starts each service the code started, as Android would, until the condition holds. */
    @SuppressWarnings("unchecked")
    private void run(BooleanSupplier until) throws Exception {
        // At most 500 rounds with a 20 ms sleep each, about 10 s of waiting, before the assertion
        // fails with timed out. The condition is tested before every round, so a condition already
        // true runs no round: run(() -> true) returns at once.
        for (int i = 0; i < 500 && !until.getAsBoolean(); i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Only LorvivelService intents are handled; any other started service is taken off
                // the queue and dropped, which is why the first test builds MiscEventsService
                // itself.
                if (!next.getComponent().getClassName().equals(LorvivelService.class.getName())) {
                    continue;
                }
                // One controller per class: the service is created once and every later intent
                // goes to it through startCommand, with the round index as the start id, as
                // Android delivers commands to a running instance.
                ServiceController<? extends Service> controller = running.computeIfAbsent(LorvivelService.class.getName(),
                        name -> Robolectric.buildService(LorvivelService.class).create());
                controller.withIntent(next).startCommand(0, i);
            }
            // Idling the main looper delivers posted callbacks and broadcasts; the sleep gives
            // request threads time to answer between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", until.getAsBoolean());
    }

    /**
     * Counts recorded broadcasts with this exact action; setUp's are not among them because setUp
     * cleared them.
     */
    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /**
     * Event names in the order the backend stored them; the events array may be absent before the
     * first post, which gives an empty list.
     */
    private List<String> posted() {
        List<String> names = new ArrayList<>();
        if (SdkBackend.data.has("events")) {
            for (JsonElement event : SdkBackend.data.getAsJsonArray("events")) {
                names.add(event.getAsJsonObject().get("name").getAsString());
            }
        }
        return names;
    }

    /**
     * Waits until the server holds n events and the answers are in (they write the log; a late one
     * would write into the next test's database).
     */
    private void answered(int n) throws Exception {
        // Both sides must agree: n events on the backend and n log rows, each with server status
        // 201. rows concatenates them, so for n = 2 the expected text is 201;201;.
        run(() -> posted().size() == n && rows("SELECT server_status FROM events_collection_log").equals(String.join("", java.util.Collections.nCopies(n, "201;"))));
        // Ten more idle rounds, about 200 ms, let callbacks queued after the last answer run while
        // this test's database is still current.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Flattens a raw query into text: columns are joined by a space and each row ends with a
     * semicolon, so a count row reads 1; and an empty result reads as the empty string. Every
     * column is read with getString, so numbers come back as text. The cursor is closed by
     * try-with-resources.
     */
    private String rows(String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = DatabaseManager.getInstance(app).getDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    out.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    @Test
    public void theChargerPluggedInIsStoredPostedAndBroadcastWithItsDerivedEvent() throws Exception {
        // Stores a definition that names a parent by lorvivelId and fixes charging to TRUE; the
        // assertions below expect it to fire right after chargerConnected.
        EventDefinitionTable.getInstance().insertDefinition(EventDefinition.fromJson(new JSONObject(
                "{code: 'E0201', name: 'chargingStarted', lorvivelId: 'def-charging', parentEventLorvivelId: 'def-charger-on',"
                        + " predefinedParams: {charging: {value: 'TRUE'}}}")), app);
        // Subscribes app-maps to the derived event as well, so both broadcasts go to the maps
        // package.
        EventSubscriberTable.getInstance().insertSubscriber(app, "chargingStarted", "app-maps", "chargingStarted_1", null, null);
        // run only handles LorvivelService, so MiscEventsService is created and started here to
        // receive the power broadcast; it is destroyed at the end of the test.
        ServiceController<MiscEventsService> misc = Robolectric.buildService(MiscEventsService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // One post is awaited: the derived chargingStarted is broadcast but never sent to the
        // server, as the next assertion confirms.
        answered(1);

        assertEquals("[chargerConnected]", posted().toString());
        // Only the reported event gets a row in ratatouille_events; the derived one does not.
        assertEquals("1;", rows("SELECT count(*) FROM ratatouille_events"));
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (EVENT.equals(intent.getAction())) {
                // Every event broadcast in this test must target the subscriber's package.
                assertEquals("com.example.maps", intent.getPackage());
                names.add(intent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME") + " " + intent.getStringExtra("metadata"));
            }
        }
        // the derived event carries only the parameters its definition declares
        assertEquals("[chargerConnected {\"charging\":true}, chargingStarted {}]", names.toString());
        misc.destroy();
    }

    @Test
    public void aFixAwayFromEveryPlaceMakesNoEventAndOneAtHomeDoes() throws Exception {
        // A timestamped fix whose first coordinates lie at no stored place: no event row is
        // written, but the engine's logging row records the fix, which the longitude check finds.
        Location fix = new Location("gps");
        fix.setLatitude(32.2);
        fix.setLongitude(34.9);
        fix.setTime(System.currentTimeMillis());
        RatatouilleTracker.getInstance(app).updateLocationChannelData(fix);
        // With a condition that is already true nothing is pumped, so the checks below read the
        // state right after updateLocationChannelData returns.
        run(() -> true);
        assertEquals("0;", rows("SELECT count(*) FROM ratatouille_events"));
        assertTrue(rows("SELECT column_json_bundle FROM ratatouille_logging").contains("34.9"));

        // the server's arrivedHome is a child of arrivedPlace for places labelled home; bzq.mobile subscribes to it
        EventSubscriberTable.getInstance().insertSubscriber(app, "arrivedHome", "app-bzq", "arrivedHome_1", null, null);
        // Moves the same fix to the home node's coordinates, so one arrivedPlace is posted and
        // stored with its definition id and node-home.
        fix.setLatitude(32.0853);
        fix.setLongitude(34.7818);
        RatatouilleTracker.getInstance(app).updateLocationChannelData(fix);
        answered(1);
        assertEquals("[arrivedPlace]", posted().toString());
        assertEquals("def-arrived node-home;", rows("SELECT event_definition_lorvivel_id, node_id FROM ratatouille_events"));
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts addressed to this app's own package are collected; the parent event
            // comes before its derived child.
            if (EVENT.equals(intent.getAction()) && app.getPackageName().equals(intent.getPackage())) {
                names.add(intent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME"));
            }
        }
        assertEquals("[arrivedPlace, arrivedHome]", names.toString());
    }

    @Test
    public void anArrivalAtANodeNotHeldHereIsBroadcastAndPioneerModesCopyStaysInTheApp() throws Exception {
        // commit rather than apply writes the pioneer flag before onEventReceived reads the
        // preferences.
        AuthManager.getInstance(app).getPreferences().edit().putBoolean("KEY_PIONEER_MODE", true).commit();
        ClientEventRecord arrival = new ClientEventRecord();
        arrival.getClientIds().add("app-bzq");
        arrival.setEventCode("E0103");
        arrival.setName("arrivedPlace");
        // Timestamps are in seconds, the same System.currentTimeMillis() / 1000 form the Bluetooth
        // test passes.
        arrival.setTimestamp(System.currentTimeMillis() / 1000);
        // The metadata's target node is absent from the node table that setUp filled.
        arrival.setMetadata(WrappedActionEventResponse.parseMetadata("{\"to\": {\"nodeId\": \"node-elsewhere\"}}"));
        // The record is handed to the engine directly, with no service or network step in between,
        // so the broadcasts can be read straight after.
        RatatouilleTracker.getInstance(app).onEventReceived(arrival, false, true);

        // arrivedHome's home-label rule doesn't match a node this device doesn't hold
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (EVENT.equals(intent.getAction()) || "com.lorvivel.android.ACTION_PIONEER_RECEIVED".equals(intent.getAction())) {
                sent.add(intent.getAction().replace("com.lorvivel.android.", "") + " " + intent.getPackage());
            }
        }
        // One event broadcast and one pioneer broadcast, both addressed to the subscribing
        // package; no arrivedHome appears.
        assertEquals("[ACTION_LORVIVEL_EVENT bzq.mobile, ACTION_PIONEER_RECEIVED bzq.mobile]", sent.toString());
    }

    @Test
    public void theEngineStartsAgainFromItsLastSnapshot() throws Exception {
        // false and then true are two changes, so two events are logged in that order.
        RatatouilleTracker.getInstance(app).updateChargerChannelData(false);
        RatatouilleTracker.getInstance(app).updateChargerChannelData(true);
        // release drops the engine; the next getInstance builds a new one, which resumes from the
        // stored snapshot rather than from an empty state.
        RatatouilleTracker.getInstance(app).release();
        // the restarted engine knows the charger is plugged in already: nothing new
        RatatouilleTracker.getInstance(app).updateChargerChannelData(true);
        // Exactly two log rows, so the repeated true after the restart raised nothing.
        assertEquals("chargerDisconnected;chargerConnected;", rows("SELECT event_name FROM events_collection_log ORDER BY rowid"));
        // Waits for both posts to be answered, so no response writes into the next test's
        // database.
        answered(2);
    }

    @Test
    public void anEventWithNoStoredDefinitionIsDropped() throws Exception {
        // A Bluetooth connection whose event has no stored definition: it is neither stored,
        // logged, posted nor broadcast.
        RatatouilleTracker.getInstance(app).updateBluetoothChannelData(true, System.currentTimeMillis() / 1000, "00:11:22:33:44:55");
        run(() -> true);
        assertEquals("0;", rows("SELECT count(*) FROM ratatouille_events"));
        assertEquals("", rows("SELECT * FROM events_collection_log"));
        assertEquals(0, broadcasts(EVENT));
    }

    @Test
    public void anEventPostedWhileOfflineIsSentAfterTheNextSuccess() throws Exception {
        String online = DataApiConfig.baseUrl;
        // Port 0 picks a free port, and closing the socket as the try ends leaves nothing
        // listening there, so requests to this base URL fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            DataApiConfig.baseUrl = "https://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        // The finally puts the working URL back even if run times out, so later steps and tests
        // reach the backend.
        try {
            RatatouilleTracker.getInstance(app).updateChargerChannelData(true);
            // Waits for the failed post to be stored as exactly one pending network command on the
            // live service.
            run(() -> running.containsKey(LorvivelService.class.getName())
                    && NetworkPendingCommandsTable.getInstance().getCommands(running.get(LorvivelService.class.getName()).get()).size() == 1);
        } finally {
            DataApiConfig.baseUrl = online;
        }
        assertEquals(0, posted().size());

        // This post goes to the restored URL; after it succeeds the stored command is replayed, so
        // the backend holds the disconnect first and the earlier connect second.
        RatatouilleTracker.getInstance(app).updateChargerChannelData(false);
        answered(2);
        assertEquals("[chargerDisconnected, chargerConnected]", posted().toString());
        // The replayed command is removed from the pending table once it succeeds.
        assertEquals(0, NetworkPendingCommandsTable.getInstance().getCommands(running.get(LorvivelService.class.getName()).get()).size());
    }
}
