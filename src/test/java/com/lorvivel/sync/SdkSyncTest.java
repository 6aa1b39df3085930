/*
 * Every test starts from reset with SdkBackend loaded and an SDK token set. Commands queued with
 * start run only when run passes the queued intents to SdkTestSupport.runServices, together with
 * the running map that holds the live service for pending-command checks. collectRows seeds two
 * rows of most collected kinds, and cleared is the matching check that they were all sent. Offline
 * cases either clear the active network info or point a base URL at a port closed right after it
 * was picked. A connectivity broadcast then sets off the retry.
 */
package com.lorvivel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.database.ActivityRecognitionTable;
import com.lorvivel.android.database.AuthorizedAppTable;
import com.lorvivel.android.database.BluetoothDetectedDeviceTable;
import com.lorvivel.android.database.BluetoothDeviceTable;
import com.lorvivel.android.database.CapabilityTable;
import com.lorvivel.android.database.DeviceIdleTable;
import com.lorvivel.android.database.DeviceStateTable;
import com.lorvivel.android.database.DeviceTable;
import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.android.database.EventSubscriberTable;
import com.lorvivel.android.database.LabelTable;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.database.LogsTableHandler;
import com.lorvivel.android.database.MiscEventTable;
import com.lorvivel.android.database.NetworkPendingCommandsTable;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.android.database.RatatouileLoggingTable;
import com.lorvivel.android.database.StepsLoggingTable;
import com.lorvivel.android.database.SubscriptionsTable;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.android.database.VisibleAccessPointsTable;
import com.lorvivel.android.object.DozeEvent;
import com.lorvivel.android.object.LorvivelObject;
import com.lorvivel.android.service.DataSyncJobService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.NightSyncDataService;
import com.lorvivel.networkproxy.data.response.AuthResponse;
import com.lorvivel.ratatouille.RatatouillePersistence;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.SdkBackend;

/**
 * LorvivelService runs the SDK's numbered commands against the stand-in server: reads fill their
 * tables, writes change what the server holds, uploads reach it and clear the rows; LorvivelManager
 * starts and schedules it all after a sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkSyncTest {

    private Application app;
    /** One instance of each started service, as Android keeps one while it runs. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void setUp() {
        app = SdkTestSupport.reset();
        SdkBackend.load();
        AuthManager.getInstance(app).setSdkToken("sdk-token");
    }

    private void run(BooleanSupplier until) throws Exception {
        // Passes this test's running map, so any service instance kept there stays reachable to
        // the assertions through running.
        SdkTestSupport.runServices(running, until);
    }

    private void start(int command, Intent extras) throws Exception {
        // setClass points the caller's own intent at LorvivelService, so any extras the caller
        // added travel with the command code; the intent stays queued until run.
        app.startService(extras.setClass(app, LorvivelService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", command));
    }

    /**
     * True if any recorded broadcast has the action; the shadow keeps broadcasts since reset, so
     * earlier ones count too.
     */
    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    /**
     * Counts the bodies the backend recorded for a path; a path never posted to has no list and
     * counts 0.
     */
    private static int posted(String path) {
        List<?> bodies = SdkBackend.POSTED.get(path);
        return bodies == null ? 0 : bodies.size();
    }

    private void collectRows() throws Exception {
        // Granted before remote Bluetooth devices are created and stored below.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        long now = System.currentTimeMillis();
        // Two rows of each kind with distinct times: for i = 0 and 1 the access points are net0
        // and net1 a second apart, the fixes sit at latitudes 32.1 and 33.1, and the steps rows
        // are one and two minutes old.
        for (int i = 0; i < 2; i++) {
            VisibleAccessPointsTable.getInstance().insertAccessPoint(app, "net" + i, "00:00:00:00:00:0" + i, -50, now - i * 1000, "", "10.0.0.1", Consts.Source.continuous);
            RecognizedActivity walking = new RecognizedActivity(app, 7, 80, "google");
            walking.timestamp = now - 60000 * (i + 1);
            ActivityRecognitionTable.getInstance().insertActivity(app, walking);
            Location fix = new Location("gps");
            fix.setLatitude(32.1 + i);
            fix.setLongitude(34.8);
            fix.setTime(now - 60000 + i * 1000);
            LocationsLoggingTableHandler.getInstance().insertLocation(app, fix, LocationsLoggingTableHandler.LocationSource.continuous);
            StepsLoggingTable.getInstance().insertSteps(app, now - 60000L * (i + 1), 10 + i, 0);
            BluetoothDetectedDeviceTable.getInstance().insertDevice(app, now - i * 1000, -40, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0" + i));
            DeviceStateTable.getInstance().insertState(app, "wifi", "on" + i, Consts.Source.onChange.name());
            // Misc events are timed in seconds, unlike the millisecond times of the rows above.
            MiscEventTable.getInstance().insertEventAt("SCREEN_ON", null, app, now / 1000 - i);
            RatatouileLoggingTable.getInstance().addLog(app, new RatatouillePersistence("{\"state\":" + i + "}"));
        }
        // One doze event and one Bluetooth device with its services JSON are added once, outside
        // the loop.
        DeviceIdleTable.getInstance().insertIdleEvent(app, new DozeEvent(now - 5000, now - 1000, true));
        BluetoothDeviceTable.getInstance().insertDevice(app, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:09"), new JSONObject().put("services", "[]"));
    }

    /** Every collected row was sent: deleted, or marked as sent. */
    private boolean cleared() {
        // readBatch returns null once a table holds nothing unsent, the other reads return empty
        // results, and the log table counts as sent when it holds 200 rows or fewer.
        return VisibleAccessPointsTable.getInstance().readBatch(app, null) == null
                && DeviceIdleTable.getInstance().readIdleEvents(app, null).length() == 0
                && ActivityRecognitionTable.getInstance().getUnsyncedActivities(app).isEmpty()
                && LocationsLoggingTableHandler.getInstance().readBatch(app, null) == null
                && StepsLoggingTable.getInstance().readBatch(app, null) == null
                && BluetoothDetectedDeviceTable.getInstance().readBatch(app, null) == null
                && BluetoothDeviceTable.getInstance().getUnsyncedDevices(app, null).length() == 0
                && DeviceStateTable.getInstance().readBatch(app, null) == null
                && MiscEventTable.getInstance().getSummaries(app).isEmpty()
                && RatatouileLoggingTable.getInstance().getUnsynced(app).isEmpty()
                && LogsTableHandler.getInstance().readRecentLogs(app).length() <= 200;
    }

    @Test
    public void aSyncAfterLoginSendsEachCollectedKindAndClearsItLocally() throws Exception {
        collectRows();
        AuthManager.getInstance(app).setAutoSyncLogs(true);
        // Writes log lines until more than 200 recent rows exist, the same bound cleared checks,
        // so the upload must bring the table back under it.
        for (int i = 0; LogsTableHandler.getInstance().readRecentLogs(app).length() <= 200; i++) {
            EventLogger.getInstance(app).log("Info", "line " + i);
        }

        // The two calls together start the uploads to every path listed next; run drives them
        // until each path has at least one post and cleared holds.
        SyncHelper.requestSync(app, true, false, Consts.SyncSource.DataSyncJobService);
        SyncHelper.syncSecondaryCollections(app);
        String[] paths = {"/api/channels", "/api/logging/bluetooth", "/api/logging/bluetooth/gatt", "/api/logging/device_states",
                "/api/logging/sensors", "/api/logging/ratatouille", "/api/logging/debug_logs"};
        run(() -> Arrays.stream(paths).allMatch(p -> posted(p) > 0) && cleared());

        // The first channels body holds one array per collected kind; both fixes go into
        // geolocations.
        JSONObject channel = new JSONObject(SdkBackend.POSTED.get("/api/channels").get(0).toString()).getJSONObject("channel");
        for (String kind : new String[]{"routers", "idles", "minutes", "geolocations", "steps"}) {
            assertTrue(kind, channel.getJSONArray(kind).length() >= 1);
        }
        assertEquals(2, channel.getJSONArray("geolocations").length());
        assertEquals("s_screen_states", new JSONObject(SdkBackend.POSTED.get("/api/logging/sensors").get(0).toString()).getString("collection"));
        // the log upload's own thread ends once it has run
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SendLogCommand")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void aFailedPostKeepsTheRowsAndTheCommandPending() throws Exception {
        collectRows();
        // With the token removed the channel post fails, so the rows stay and the command is
        // stored as pending.
        AuthManager.getInstance(app).setSdkToken(null);
        SyncHelper.startSync(app, true, Consts.SyncSource.DataSyncJobService);
        run(() -> running.containsKey(LorvivelService.class.getName())
                && !NetworkPendingCommandsTable.getInstance().getCommands(running.get(LorvivelService.class.getName()).get()).isEmpty());

        assertEquals(0, posted("/api/channels"));
        // readBatch still returns both seeded rows of each kind, so nothing was marked as sent.
        assertEquals(2, StepsLoggingTable.getInstance().readBatch(app, null).data.length());
        assertEquals(2, LocationsLoggingTableHandler.getInstance().readBatch(app, null).data.length());
        assertEquals(2, ActivityRecognitionTable.getInstance().getUnsyncedActivities(app).size());
        // The sync error time preference is written when the failure is handled.
        assertTrue(AuthManager.getInstance(app).getPreferences().getLong("LAST_ACTIVITY_AND_LOCATIONS_SYNC_ERROR_TIMESTAMP", 0) > 0);
    }

    @Test
    public void aCommandStartedOfflineIsStoredAndRunsWhenTheNetworkReturns() throws Exception {
        collectRows();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored; setting null makes the device look offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Code 7 builds SyncBluetoothDevicesCommand, per the factory test below.
        start(7, new Intent().putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", true));
        // a subscription can't be stored in a restorable form; it mustn't break the retry of the others
        start(50, new Intent().putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", "userWokeUp")
                .putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION", "com.lorvivel.android.ACTION_REGISTER_EVENT"));
        // An empty start queue means both commands were handed to the service.
        run(() -> running.containsKey(LorvivelService.class.getName()) && shadowOf(app).peekNextStartedService() == null);
        Service service = running.get(LorvivelService.class.getName()).get();
        // One stored command, the Bluetooth upload, and nothing posted yet.
        assertEquals(1, NetworkPendingCommandsTable.getInstance().getCommands(service).size());
        assertEquals(0, posted("/api/logging/bluetooth"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast sets off the retry; run drives it until the detected-device
        // table has nothing unsent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(() -> BluetoothDetectedDeviceTable.getInstance().readBatch(app, null) == null);
        // Exactly one post, so the replay ran once.
        assertEquals(1, posted("/api/logging/bluetooth"));
        assertTrue(NetworkPendingCommandsTable.getInstance().getCommands(service).isEmpty());
    }

    @Test
    public void eachServerReadFillsItsTableAndTellsTheApp() throws Exception {
        // Code 13 is FetchCapabilitiesCommand per the factory test; it runs for app-bzq, and an
        // access token is saved for that app first.
        AuthManager.getInstance(app).saveAccessToken("app-bzq", "app-token");
        // In the factory's table these codes are the node, label, device, event-definition,
        // subscription, authorized-app and version-check commands.
        for (int code : new int[]{3, 61, 12, 25, 40, 4, 45}) {
            start(code, new Intent());
        }
        start(13, new Intent().putExtra("com.lorvivel.android.EXTRA_APP_UID", "app-bzq"));
        String[] done = {"ACTION_NODES_UPDATE", "ACTION_LABELS_DEFINITION_UPDATE", "ACTION_EVENT_DEFINITION_DONE",
                "ACTION_AUTRIZED_APP_UPDATE", "ACTION_USER_DATA_UPDATED"};
        // Besides the five done broadcasts it waits on the capability, device and subscription
        // tables, which no listed broadcast covers.
        run(() -> Arrays.stream(done).allMatch(a -> broadcast("com.lorvivel.android." + a))
                && CapabilityTable.getInstance().getAllCapabilities(app).size() == 2 && DeviceTable.getInstance().getAllDevices(app).size() == 2
                && SubscriptionsTable.getInstance().getSubscription(app, "sub-mom") != null);

        // Three nodes come from the backend data; node-home holds a single label.
        assertEquals(3, NodeTable.getInstance(app).getAllNodes(app).size());
        assertEquals(1, NodeTable.getInstance(app).getNodeByLorvivelId(app, "node-home").labels.size());
        assertEquals("Work", LabelTable.getInstance().getByValue(app, "work").getDisplayName());
        assertNotNull(LabelTable.getInstance().getByValue(app, "car"));
        assertEquals("lock", DeviceTable.getInstance().getDeviceByName(app, "Front door lock").getCapabilities().get(0).getName());
        // only published definitions (state 2) are kept
        assertEquals(5, EventDefinitionTable.getInstance().getAll(app).size());
        assertNull(EventDefinitionTable.getInstance().getByName(app, "leftPlace"));
        assertTrue(broadcast("com.lorvivel.android.ACTION_EVENT_DEFINITION_UPDATE"));
        // both directions of subscriptions
        assertNotNull(SubscriptionsTable.getInstance().getSubscription(app, "sub-home"));
        assertNotNull(SubscriptionsTable.getInstance().getSubscription(app, "sub-charger"));
        assertEquals("com.example.maps", AuthorizedAppTable.getInstance().getAppById(app, "app-maps").mPackageName);
        // The subscriber table keeps the subscription identifier per event name and app.
        assertEquals(Arrays.asList("arrivedPlace_1"), EventSubscriberTable.getInstance().getSubscriptionIdentifiers(app, "arrivedPlace", "app-bzq"));
        // version 1 is below the server's minimum
        assertEquals(2, AuthManager.getInstance(app).getPreferences().getInt("KEY_MIN_VERSION", -1));
        // The binder answers from the authorized-app table that code 4 filled.
        assertTrue(new LorvivelServiceBinder(running.get(LorvivelService.class.getName()).get()).isApplicationAuthorizedInLorvivel("app-maps"));
        // Every read succeeded, so no command was left pending.
        assertTrue(NetworkPendingCommandsTable.getInstance().getCommands(running.get(LorvivelService.class.getName()).get()).isEmpty());
    }

    @Test
    public void labelsPushRegistrationAndSubscriptionsAreWrittenToTheServer() throws Exception {
        // The label sets travel as Serializable HashSets. node-home starts with one label, home;
        // adding two and removing home leaves two, which the run condition checks.
        start(18, new Intent().putExtra(SyncLabelsCommand.LORVIVEL_ID_PARAM, "node-home")
                .putExtra(SyncLabelsCommand.ADD_LABELS_PARAM, new HashSet<>(Arrays.asList("label-work", "car")))
                .putExtra(SyncLabelsCommand.REMOVE_LABELS_PARAM, new HashSet<>(Arrays.asList("home"))));
        // A push registration for this app's package with code push-1, which the backend stores in
        // registered_devices.
        PushRegistrationCommand.startPushRegistration(app, app.getPackageName(), "push-1");
        // The register action stores a subscription identifier for userWokeUp and app-bzq locally
        // and one subscription on the backend.
        AuthUtils.handleRegisterEvent(app, new Intent("com.lorvivel.android.ACTION_REGISTER_EVENT")
                .putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", "userWokeUp").putExtra("com.lorvivel.android.EXTRA_APPLICATION_ID", "app-bzq"));
        run(() -> {
            LorvivelObject home = NodeTable.getInstance(app).getNodeByLorvivelId(app, "node-home");
            return home != null && home.labels.size() == 2 && !home.matchesLabel("home") && SdkBackend.data.getAsJsonArray("registered_devices").size() == 1
                    && EventSubscriberTable.getInstance().getSubscriptionIdentifiers(app, "userWokeUp", "app-bzq").size() == 1;
        });
        assertEquals("push-1", SdkBackend.data.getAsJsonArray("registered_devices").get(0).getAsJsonObject().get("registration_code").getAsString());
        assertEquals(1, SdkBackend.data.getAsJsonArray("event_subscriptions").size());

        // removing it finds the stored identifier and deletes it on the server
        AuthUtils.handleRegisterEvent(app, new Intent("com.lorvivel.android.ACTION_UNREGISTER_EVENT")
                .putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", "userWokeUp").putExtra("com.lorvivel.android.EXTRA_APPLICATION_ID", "app-bzq"));
        run(() -> EventSubscriberTable.getInstance().getSubscriptionIdentifiers(app, "userWokeUp", "app-bzq").isEmpty());
        assertEquals(0, SdkBackend.data.getAsJsonArray("event_subscriptions").size());
        // Two status broadcasts, one for the register and one for the unregister, and each must
        // carry status 0.
        int successes = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.lorvivel.android.ACTION_SUBSCRIPTION_STATUS".equals(intent.getAction())) {
                assertEquals(0, intent.getIntExtra("com.lorvivel.android.EXTRA_SUBSCRIPTION_STATUS", -1));
                successes++;
            }
        }
        assertEquals(2, successes);
    }

    @Test
    public void labelsTheServerCouldNotBeReachedForAreAddedWhenTheNetworkReturns() throws Exception {
        String online = ApiConfig.baseUrl;
        // The same closed-port trick, this time on ApiConfig, the URL the label command uses.
        try (ServerSocket closed = new ServerSocket(0)) {
            ApiConfig.baseUrl = "https://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        try {
            start(18, new Intent().putExtra(SyncLabelsCommand.LORVIVEL_ID_PARAM, "node-home")
                    .putExtra(SyncLabelsCommand.ADD_LABELS_PARAM, new HashSet<>(Arrays.asList("car")))
                    .putExtra(SyncLabelsCommand.REMOVE_LABELS_PARAM, new HashSet<String>()));
            run(() -> running.containsKey(LorvivelService.class.getName())
                    && NetworkPendingCommandsTable.getInstance().getCommands(running.get(LorvivelService.class.getName()).get()).size() == 1);
        } finally {
            ApiConfig.baseUrl = online;
        }
        // No network state changes here; the broadcast alone replays the stored label command
        // against the restored URL.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(() -> {
            LorvivelObject home = NodeTable.getInstance(app).getNodeByLorvivelId(app, "node-home");
            // home must still match, since this command only added car and removed nothing.
            return home != null && home.matchesLabel("car") && home.matchesLabel("home");
        });
    }

    @Test
    public void aSignInWhoseExpiryHasAnOffsetWithAColonCompletes() throws Exception {
        // setupService creates and starts the service that the auth command is built on.
        Service service = Robolectric.setupService(LorvivelService.class);
        // The expiry carries a colon offset, and the sign-in only completes if that form is
        // parsed.
        new AuthCommand(service, new Intent()).handleAuthResponse(AuthResponse.fromJson(new JSONObject().put("login_state", "normal")
                .put("user_id", "user-1").put("access_token", "access-1").put("expires_at", "2027-01-16T10:00:00+03:00")));
        // The access token is stored and the completion broadcast is sent.
        assertEquals("access-1", AuthManager.getInstance(app).getToken());
        assertTrue(broadcast("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE"));
    }

    @Test
    public void theFactoryBuildsTheCommandOfEachCodeItKnowsAndRestoresItsStoredForm() throws Exception {
        Service service = Robolectric.setupService(LorvivelService.class);
        // Each code paired with the class fromIntent must build for it.
        Object[][] codes = {{3, NodeRefresher.class}, {4, FetchAuthorizedAppsCommand.class}, {7, SyncBluetoothDevicesCommand.class},
                {8, SyncCollectedLocationsAndActivitiesCommand.class}, {12, FetchDevicesCommand.class}, {13, FetchCapabilitiesCommand.class},
                {18, SyncLabelsCommand.class}, {24, SyncBluetoothGattCommand.class}, {25, FetchEventDefinitionsCommand.class}, {27, PushRegistrationCommand.class},
                {38, SyncDeviceStatesCommand.class}, {39, RetryPendingCommands.class}, {40, SyncSubscriptionsCommand.class},
                {45, VersionChecker.class}, {47, RatatouilleLoggingCommand.class}, {50, SubscribeEventCommand.class},
                {55, SyncSensorsCommand.class}, {56, LorvivelStarter.class}, {60, SyncVisibleDevicesCommand.class},
                {61, LabelsRefresher.class}, {62, SendLogCommand.class}};
        for (Object[] code : codes) {
            // One intent carries every extra any command reads, so the same intent serves each
            // code.
            Intent intent = new Intent().putExtra("com.lorvivel.android.EXTRA_COMMAND", (int) code[0])
                    .putExtra(SyncLabelsCommand.ADD_LABELS_PARAM, new HashSet<>(Arrays.asList("a")))
                    .putExtra(SyncLabelsCommand.REMOVE_LABELS_PARAM, new HashSet<String>()).putExtra(SyncLabelsCommand.LORVIVEL_ID_PARAM, "n")
                    .putExtra("com.lorvivel.android.EXTRA_APP_UID", "app-bzq")
                    .putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", "r").putExtra("com.lorvivel.android.AUTHORIZED_APP", "p");
            Command command = CommandFactory.fromIntent(service, intent);
            assertEquals("code " + code[0], code[1], command.getClass());
            assertEquals((int) code[0], command.getCommand());
            // Codes 39 and 50 are not round-tripped; the last assertion shows that a stored 39
            // restores to null.
            if ((int) code[0] != 39 && (int) code[0] != 50) {
                Command restored = CommandFactory.fromJson(service, command.toJson());
                assertEquals("stored code " + code[0], code[1], restored.getClass());
                // The restored command must produce the same stored JSON as the original.
                assertEquals(command.toJson().toString(), restored.toJson().toString());
            }
        }
        // fromIntent returns null for a code it does not know, such as 43.
        assertNull(CommandFactory.fromIntent(service, new Intent().putExtra("com.lorvivel.android.EXTRA_COMMAND", 43)));
        assertNull(CommandFactory.fromJson(service, new JSONObject().put("command", 39)));
    }

    @Test
    public void aBootAfterLoginStartsTheElectedAppsJobsAndNightSyncAndLogoutStopsThem() throws Exception {
        // another signed-in app answers the election with an older SDK, 4.2.9, below this app's 4.2.14
        ComponentName peer = new ComponentName("com.example.peer", LorvivelCoordinator.class.getName());
        PackageInfo peerPackage = new PackageInfo();
        peerPackage.packageName = peer.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(peerPackage);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(peer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(peer, new IntentFilter("com.lorvivel.android.ACTION_LORVIVEL_COORDINATION"));
        // The handler answers on the request's replyTo messenger, and a failed send becomes an
        // AssertionError on the looper.
        Messenger peerCoordinator = new Messenger(new Handler(Looper.getMainLooper(), request -> {
            Message reply = Message.obtain(null, 2);
            reply.getData().putBoolean("com.lorvivel.COORDINATION_INFO_IS_LOGGED_IN", true);
            reply.getData().putString("com.lorvivel.KEY_COORDINATION_INFO_VERSION", "4.2.9");
            try {
                request.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
            return true;
        }));
        // Binding to the peer's component hands back this messenger's binder, so the election
        // talks to the handler above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(peer), peer, peerCoordinator.getBinder());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waits for the five published definitions and at least eight scheduled jobs.
        run(() -> EventDefinitionTable.getInstance().getAll(app).size() == 5
                && ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size() >= 8);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<String> scheduled = new ArrayList<>();
        for (JobInfo job : jobs.getAllPendingJobs()) {
            scheduled.add(job.getService().getShortClassName());
        }
        assertTrue(scheduled.toString(), scheduled.containsAll(Arrays.asList("com.lorvivel.android.service.KeepAliveSyncJobService",
                "com.lorvivel.android.service.DataSyncJobService", "com.lorvivel.android.service.SyncSecondaryCollectionsJobService",
                "com.lorvivel.android.service.SyncNodesJobService", "com.lorvivel.android.service.DeviceStateJobService",
                "com.lorvivel.android.service.ActivityLocationWatchdogJobService", "com.lorvivel.android.service.ble.ScanBleJobService",
                "com.lorvivel.android.service.ScanVisibleAccessPointJobService")));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // the boot also sets the app's own alarm beside it
        Intent night = null;
        // Finds the alarm whose saved intent targets NightSyncDataService and checks that it asks
        // for a start.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent() != null && saved.getComponent().getClassName().equals(NightSyncDataService.class.getName())) night = saved;
        }
        assertNotNull(night);
        assertTrue(night.getBooleanExtra("NIGHT_SYNC_START", false));

        // the hourly sync job asks for the three uploads
        while (shadowOf(app).peekNextStartedService() != null) {
            shadowOf(app).getNextStartedService();
        }
        Robolectric.setupService(DataSyncJobService.class).onStartJob(null);
        List<Integer> started = new ArrayList<>();
        while (shadowOf(app).peekNextStartedService() != null) {
            started.add(shadowOf(app).getNextStartedService().getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1));
        }
        // In order: locations and activities (8), Bluetooth devices (7) and Bluetooth GATT (24),
        // per the factory table.
        assertEquals(Arrays.asList(8, 7, 24), started);

        // the night sync job starts and stops without touching the other jobs
        ServiceController<NightSyncDataService> nightSync = Robolectric.buildService(NightSyncDataService.class).create();
        // The start intent schedules the pending job with id 281.
        nightSync.withIntent(LorvivelManager.getInstance().createNightSyncIntent(app, true)).startCommand(0, 1);
        assertNotNull(jobs.getPendingJob(281));
        // a stop reaching another instance, as after a process restart, removes it too
        Robolectric.buildService(NightSyncDataService.class).create().withIntent(LorvivelManager.getInstance().createNightSyncIntent(app, false)).startCommand(0, 2);
        assertNull(jobs.getPendingJob(281));
        // Exactly the eight jobs remain.
        assertEquals(8, jobs.getAllPendingJobs().size());

        // signing out stops it all, drops the session and the data, and tells the other apps
        LorvivelManager.getInstance().logout(app);
        assertFalse(AuthUtils.isLoggedIn(app));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(NodeTable.getInstance(app).getAllNodes(app).isEmpty());
        assertTrue(broadcast("com.lorvivel.android.ACTION_USER_LOGGED_OUT"));
    }
}
