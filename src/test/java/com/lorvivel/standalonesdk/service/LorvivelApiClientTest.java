/*
 * Exercises LorvivelApiClient's public calls for a host app under Robolectric. signIn stores an
 * SDK token and fills the SDK's local tables (event definitions, nodes, labels, capabilities,
 * devices) from SdkBackend.data. Calls that only read those tables answer at once, while calls
 * that go to the server finish once run() pumps the started services. Asynchronous answers land in
 * the got map under a per-call key, and await blocks until that key appears. Tests then check both
 * the answers and the server-side JSON the calls changed. The last test follows a state alert from
 * its notification to the permission request.
 */
package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.database.CapabilityTable;
import com.lorvivel.android.database.DeviceTable;
import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.android.database.LabelTable;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.android.object.DeviceLabel;
import com.lorvivel.android.receiver.BaseStateAlertReceiver;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.dashboard.activity.EventSimulationActivity;
import com.lorvivel.dashboard.activity.PickerActivity;
import com.lorvivel.dashboard.activity.TransparentPermissionActivity;
import com.lorvivel.resources.data.PickerCallback;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;
import com.lorvivel.resources.device.DevicesRequestCallback;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.place.AddPlaceCallback;
import com.lorvivel.resources.place.PlaceNode;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.resources.user.UserPhoneCallbacks;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.standalonesdk.util.Builder;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.AuthUtils;
import com.lorvivel.sync.NodesResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.ClientBackend;
import standin.SdkAuthBackend;
import standin.SdkBackend;
import standin.StandInServer;

/**
 * A host app's calls on LorvivelApiClient, signed in (the SDK token stored as a sign-in stores it)
 * against the stand-in server and the SDK's tables, and signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvivelApiClientTest {

    private Application app;
    private LorvivelApiClient client;
    /** What the callbacks got, by call. */
    private final Map<String, Object> got = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.reset();
        SdkBackend.load();
        ClientBackend.load();
        client = new LorvivelApiClient(new Builder(app));
        client.setAppUid("app-bzq");
    }

    /**
     * Leaves the state a finished sign-in would leave, without going through one.
     */
    private void signIn() throws Exception {
        AuthManager.getInstance(app).setSdkToken("sdk-token");
        for (JsonElement definition : SdkBackend.data.getAsJsonArray("event_definitions")) {
            JSONObject json = new JSONObject(definition.toString());
            // Definitions whose name ends in Place get a predefined place parameter labeled work,
            // so the place events need a place with that label.
            if (json.getString("name").endsWith("Place")) {
                json.put("predefinedParams", new JSONObject().put("place", new JSONObject().put("label", "work")));
            }
            EventDefinitionTable.getInstance().insertDefinition(EventDefinition.fromJson(json), app);
        }
        NodesResponse nodes = new NodesResponse();
        // NodesResponse parses an object with a nodes array, so the backend's bare array is
        // wrapped before parsing, with 200 given as the status.
        nodes.parse("{\"nodes\":" + SdkBackend.data.get("nodes") + "}", 200);
        for (int i = 0; i < nodes.getNodes().size(); i++) {
            NodeTable.getInstance(app).insertIfAbsent(nodes.getNodes().get(i), app);
        }
        for (JsonElement label : SdkBackend.data.getAsJsonArray("labels")) {
            LabelTable.getInstance().insertLabel(app, DeviceLabel.fromJson(new JSONObject(label.toString())));
        }
        ArrayList<Capability> capabilities = new ArrayList<>();
        for (JsonElement capability : SdkBackend.data.getAsJsonArray("capabilities")) {
            capabilities.add(Capability.fromJson(new JSONObject(capability.toString())));
        }
        // Capabilities are collected into one list and written with a single replaceAll.
        CapabilityTable.getInstance().replaceAll(app, capabilities);
        for (JsonElement device : SdkBackend.data.getAsJsonArray("devices")) {
            DeviceTable.getInstance().saveDevice(app, Device.fromJson(new JSONObject(device.toString())));
        }
    }

    private void run(BooleanSupplier until) throws Exception {
        SdkTestSupport.runServices(running, until);
    }

    /**
     * Waits until the callback stored under the given key has run.
     */
    private void await(String call) throws Exception {
        run(() -> got.containsKey(call));
    }

    /** The activity the client started, created and shown. */
    private Activity started(Class<? extends Activity> type) {
        // Takes the next started activity, checks its class, and builds it through setup so its
        // views exist for tap.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void tap(Activity activity, String choice) {
        // The list is the first child of the content view, and items are matched by equality with
        // the string. If the choice isn't offered, the test fails with the choice named.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (choice.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(choice + " not offered");
    }

    private PickerCallback picker(String call) {
        // Stores the picker's success flag under the given key.
        return success -> got.put(call, success);
    }

    /**
     * Collects one string field from each object in a JSON array, in array order.
     */
    private static List<String> names(JsonArray items, String key) {
        List<String> names = new ArrayList<>();
        for (JsonElement item : items) {
            names.add(item.getAsJsonObject().get(key).getAsString());
        }
        return names;
    }

    @Test
    public void subscriptionsAndPermissionsComeFromTheServerAndSubscribingChangesIt() throws Exception {
        signIn();
        SubscriptionRequestCallbacks callbacks = new SubscriptionRequestCallbacks() {
            public void onSuccess(String event, Bundle extras, String description) {
                got.put(event, description);
            }

            public void onFailure(String event, Bundle extras, int code) {
                got.put(event, code);
            }
        };
        assertFalse(client.shouldSubscribeToEvent("noSuchEvent"));
        // Each subscribe is awaited before the next starts. Both answers come to the same
        // callbacks, so each must be in before the following call.
        client.subscribeToEvent("chargerConnected", "Download maps", callbacks);
        await("chargerConnected");
        client.subscribeToEvent("userWokeUp", null, "provider", callbacks);
        await("userWokeUp");
        // onSuccess stores the description. For userWokeUp, sent with a null description and a
        // provider, the stored value is the event name. Removing the keys lets later awaits on the
        // same keys wait for new answers.
        assertEquals("Download maps", got.remove("chargerConnected"));
        assertEquals("userWokeUp", got.remove("userWokeUp"));
        GetSubscriptionsCallbacks list = new GetSubscriptionsCallbacks() {
            public void onSuccess(List<AppSubscription> subscriptions) {
                List<String> events = new ArrayList<>();
                for (AppSubscription s : subscriptions) events.add(s.eventName);
                got.put("subscriptions", events);
            }

            public void onFailure(Bundle extras, int code) {
                got.put("subscriptions", code);
            }
        };
        client.getSubscriptions(list);
        await("subscriptions");
        // The server lists both subscriptions in the order they were made. Removing
        // chargerConnected then answers under the same key, and the next listing holds only
        // userWokeUp.
        assertEquals(Arrays.asList("chargerConnected", "userWokeUp"), got.remove("subscriptions"));
        client.removeSubscription("chargerConnected", null, callbacks);
        await("chargerConnected");
        assertEquals("chargerConnected", got.get("chargerConnected"));
        client.getSubscriptions(list);
        await("subscriptions");
        assertEquals(Arrays.asList("userWokeUp"), got.get("subscriptions"));

        // Gives the first authorized app two permissions on the server, so getAppPermissions
        // returns both of them.
        SdkBackend.data.getAsJsonArray("authorized_applications").get(0).getAsJsonObject().add("permissions", new JsonParser().parse(
                "[{\"name\":\"" + Manifest.permission.ACCESS_FINE_LOCATION + "\"},{\"name\":\"" + Manifest.permission.READ_CONTACTS + "\"}]"));
        client.getAppPermissions(new GetPermissionsRequestCallbacks() {
            public void onSuccess(List<Permission> permissions) {
                got.put("permissions", permissions);
            }

            public void onFailure(Bundle extras, int code) {
                got.put("permissions", code);
            }
        });
        await("permissions");
        @SuppressWarnings("unchecked") ArrayList<Permission> permissions = (ArrayList<Permission>) got.get("permissions");
        assertEquals(2, permissions.size());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With only READ_CONTACTS granted, getPermissionStatus returns one entry, that permission.
        ArrayList<Permission> granted = client.getPermissionStatus(permissions);
        assertEquals(1, granted.size());
        assertEquals(Manifest.permission.READ_CONTACTS, granted.get(0).name);
    }

    @Test
    public void placesAndPickersLabelTheUsersPlacesOnTheServer() throws Exception {
        signIn();
        // arrivedPlace needs a place labeled work, and none exists yet. The three location-based
        // events are listed in the order shown.
        assertTrue(client.isMissingDataForEvent("arrivedPlace"));
        assertEquals(Arrays.asList("arrivedHome", "arrivedPlace", "leftPlace"), client.getLocationBasedEvents());
        assertTrue(client.getMissingDataForEvent("arrivedPlace", picker("places")));
        // Picking Home labels that node work on the server too, so node 1's labels become home and
        // work, and the event no longer lacks data.
        tap(started(PickerActivity.class), "Home");
        await("places");
        assertEquals(true, got.get("places"));
        assertFalse(client.isMissingDataForEvent("arrivedPlace"));
        // nothing is missing now: no picker opens, as the false answer says
        assertFalse(client.getMissingDataForEvent("arrivedPlace", picker("again")));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("home", "work"), names(SdkBackend.data.getAsJsonArray("nodes").get(1).getAsJsonObject().getAsJsonArray("labels"), "value"));
        // The work label now yields the Home node, with the latitude the server stored for it.
        ArrayList<PlaceNode> work = client.getUserPlaceByLabelType("work");
        assertEquals("Home", work.get(0).name);
        assertEquals(32.0853, work.get(0).latitude, 1e-9);

        // 6 digits after the decimal point, printed by Java as 1.2E-5
        assertTrue(client.addPlace("Work", 0.000012, 34.781812, "Rothschild 1", null, new AddPlaceCallback() {
            public void onSuccess(PlaceNode place) {
                got.put("added", place);
            }

            public void onFailure(int code) {
                got.put("added", code);
            }
        }));
        // Refused: 32.1 has one digit after the point rather than six. Next, an unknown label is
        // refused. Both pass null callbacks, so the added key can only come from the first call.
        assertFalse(client.addPlace("Work", 32.1, 34.781812, null, null, null));
        assertFalse(client.addPlace("noSuchLabel", 32.123456, 34.781812, null, null, null));
        await("added");
        // The new place keeps its longitude, becomes the fourth node on the server, and makes work
        // yield two places.
        assertEquals(34.781812, ((PlaceNode) got.get("added")).longitude, 1e-9);
        assertEquals(2, client.getUserPlaceByLabelType("work").size());
        assertEquals("Work", SdkBackend.data.getAsJsonArray("nodes").get(3).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void devicesComeFromTheServerAndAPickedDeviceGivesItsCapabilities() throws Exception {
        signIn();
        // signIn stored two capabilities, and getKnownDevices fetches the two devices the server
        // holds.
        assertEquals(2, client.getKnownCapabilities().size());
        assertTrue(client.getKnownDevices(new DevicesRequestCallback() {
            public void onSuccess(ArrayList<Device> devices) {
                got.put("devices", devices);
            }

            public void onFailure(int code) {
                got.put("devices", code);
            }
        }));
        await("devices");
        assertEquals(2, ((List<?>) got.get("devices")).size());
        // the user's node "Car stereo" is the device of that name, which plays audio
        assertTrue(client.hasDeviceWithCapability("audio"));
        assertFalse(client.hasDeviceWithCapability("lock"));
        // addDevice refuses Toaster. With the lock list, the picker offers Front door lock, and
        // picking it adds that device as the user's fourth node, after which a lock capability is
        // found.
        assertFalse(client.addDevice("Toaster", picker("device")));
        assertTrue(client.addDevice(new ArrayList<>(Arrays.asList("lock")), picker("device")));
        tap(started(PickerActivity.class), "Front door lock");
        await("device");
        assertTrue(client.hasDeviceWithCapability("lock"));
        assertEquals(Arrays.asList("Me", "Home", "Car stereo", "Front door lock"), names(SdkBackend.data.getAsJsonArray("nodes"), "name"));
    }

    @Test
    public void userDataComesFromTheServerForTheAskedTime() throws Exception {
        signIn();
        // Stores an app access token for app-bzq. The last request the server received must carry
        // it as a Bearer token, and getUserAccessToken returns it.
        AuthManager.getInstance(app).saveAccessToken("app-bzq", "bzq-token");
        // the server knows that token from the phone sign-in of the user it ships
        JsonObject user = new JsonObject();
        user.addProperty("phone", "+972501234567");
        SdkAuthBackend.USERS.put("bzq-token", user);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        client.getUserDetails(new UserDetailsCallbacks() {
            public void onSuccess(JSONObject user) { got.put("user", user.optString("name")); }
            public void onFailure(int code) { got.put("user", code); }
        });
        client.getUserPhone(new UserPhoneCallbacks() {
            public void onSuccess(String phone) { got.put("phone", phone); }
            public void onFailure(int code) { got.put("phone", code); }
        });
        client.getUserSituation(new SituationCallbacks() {
            public void onSuccess(JSONObject situation) { got.put("situation", situation.optString("place")); }
            public void onFailure(int code) { got.put("situation", code); }
        }, 1767251000000L);
        client.getDailySummary(1767312000000L, new DailySummaryCallbacks() {
            public void onSuccess(JSONObject summary) { got.put("summary", summary.optInt("steps")); }
            public void onFailure(int code) { got.put("summary", code); }
        });
        client.getSleepProfile(1767218400000L, 1767304800000L, new SleepProfileCallbacks() {
            public void onSuccess(JSONArray sleeps) { got.put("sleeps", sleeps.length()); }
            public void onFailure(int code) { got.put("sleeps", code); }
        });
        // Five calls run together, each storing under its own key, so five keys mean every
        // callback ran, with data or with an error.
        run(() -> got.size() == 5);
        assertEquals("Dana Levi", got.get("user"));
        assertEquals("+972501234567", got.get("phone"));
        assertEquals("Work", got.get("situation"));
        assertEquals(9034, got.get("summary"));
        assertEquals(2, got.get("sleeps"));
        assertEquals("bzq-token", client.getUserAccessToken());
        // start() is used here to read the list of requests the server received. The last entry is
        // the latest request.
        assertEquals("Bearer bzq-token", StandInServer.start().received.get(StandInServer.start().received.size() - 1).header("Authorization"));
    }

    @Test
    public void feedbackSimulationSettingsAndForgetMe() throws Exception {
        signIn();
        // The instance call with false is stored as negative feedback, and the static call as
        // received. The list is sorted because the two requests may arrive in either order.
        client.sendFeedbackOnEvent("ev-1", false);
        LorvivelApiClient.sendFeedbackOnEvent(app, "ev-2");
        run(() -> ClientBackend.data.getAsJsonArray("event_feedback").size() == 2);
        List<String> feedback = names(ClientBackend.data.getAsJsonArray("event_feedback"), "feedback");
        feedback.sort(null);
        assertEquals(Arrays.asList("negative", "received"), feedback);

        assertTrue(client.simulateAnEvent());
        Activity simulation = started(EventSimulationActivity.class);
        shadowOf(app).clearStartedServices(); // what the answers above started meanwhile
        tap(simulation, "chargerConnected");
        // Tapping an event doesn't send it directly. It starts a service with command 26, the
        // event name and the simulation flag.
        Intent post = shadowOf(app).getNextStartedService();
        assertEquals(26, post.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", 0));
        assertEquals("chargerConnected", post.getStringExtra("com.lorvivel.android.EXTRA_NAME"));
        assertTrue(post.getBooleanExtra("EXTRA_SIMULATION_EVENT", false));

        client.enableAutomaticallySyncLogs(true);
        client.enableLorvivelHandingStateAlertMessages(false);
        // The two settings are read back from AuthManager: log sync on and state-alert
        // notifications off.
        assertTrue(AuthManager.getInstance(app).isAutoSyncLogsEnabled());
        assertFalse(AuthManager.getInstance(app).isNotificationEnabled());
        assertEquals("4.2.14", client.getSdkVersion());

        // a revocation the server refuses (it holds no such app) keeps the user signed in
        JsonElement bzq = SdkBackend.data.getAsJsonArray("authorized_applications").remove(0);
        // The callback stores arg1, which is 0 when the server refuses the revocation, and the
        // user stays logged in.
        client.forgetMe(null, false, message -> got.put("kept", message.arg1) != null);
        await("kept");
        assertEquals(0, got.get("kept"));
        assertTrue(AuthUtils.isLoggedIn(app));
        // The app is put back so the second forgetMe succeeds with arg1 1. After that only
        // app-maps remains authorized and the user is logged out.
        SdkBackend.data.getAsJsonArray("authorized_applications").add(bzq);

        client.forgetMe(null, false, message -> got.put("forgot", message.arg1) != null);
        await("forgot");
        assertEquals(1, got.get("forgot"));
        assertEquals(Arrays.asList("app-maps"), names(SdkBackend.data.getAsJsonArray("authorized_applications"), "appId"));
        assertFalse(AuthUtils.isLoggedIn(app));
    }

    @Test
    public void eachCallRefusesWhenSignedOut() throws Exception {
        // Counts the requests first, so the final check proves none of the signed-out calls
        // reached the server. The looper idle and the 200 ms sleep give any stray request time to
        // arrive.
        int requests = StandInServer.start().received.size();
        client.getSubscriptions(null);
        client.subscribeToEvent("chargerConnected", null, null);
        client.getUserDetails(null);
        client.getUserPhone(null);
        client.getUserSituation(null, 1L);
        client.getDailySummary(1L, null);
        client.getSleepProfile(1L, 2L, null);
        client.sendFeedbackOnEvent("ev-1", true);
        client.forgetMe(null, false, null);
        assertFalse(client.shouldSubscribeToEvent("chargerConnected"));
        assertFalse(client.isMissingDataForEvent("arrivedPlace"));
        assertFalse(client.getMissingDataForEvent("arrivedPlace", null));
        assertNull(client.getUserPlaceByLabelType("home"));
        assertFalse(client.getKnownDevices(null));
        assertNull(client.getKnownCapabilities());
        assertFalse(client.hasDeviceWithCapability("audio"));
        assertFalse(client.addDevice((PickerCallback) null));
        assertFalse(client.addPlace("home", 32.123456, 34.123456, null, null, null));
        assertNull(client.getUserAccessToken());
        // Signed out, the list calls answer null or an empty list, the boolean calls answer false,
        // and no activity is started.
        assertTrue(client.getLocationBasedEvents().isEmpty());
        assertFalse(client.simulateAnEvent());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(requests, StandInServer.start().received.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The host's receiver, as a host app registers it. */
    public static class HostAlerts extends BaseStateAlertReceiver {
        /**
         * The handlers are empty because the test checks only the notification the SDK posts, not
         * what the receiver does with it.
         */
        public void onDetectedMissingPermissionAfterUserPressedNeverAskAgain(Context context, String permission) {
        }

        public void onDetectedMissingPermission(Context context, String permission) {
        }

        public void onSensorStateChanged(Context context, SensorType sensorType, boolean removeNotification) {
        }
    }

    @Test
    public void aMissingPermissionAlertPostsANotificationWhoseTapAsksForThePermission() throws Exception {
        signIn();
        // Registers the host's receiver for the state-alert action before the location request is
        // handled.
        app.registerReceiver(new HostAlerts(), new IntentFilter("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT"));
        StateAlertManager.getInstance().handleLocationRequest(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until a notification is posted, then checks its title and the intent behind a tap.
        run(() -> shadowOf(notifications).size() > 0);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Missing Permission", notification.extras.getString(Notification.EXTRA_TITLE));

        // The content PendingIntent opens TransparentPermissionActivity. Building that screen
        // requests fine location as the first requested permission.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TransparentPermissionActivity.class.getName(), tap.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(TransparentPermissionActivity.class, tap).setup().get();
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }
}
