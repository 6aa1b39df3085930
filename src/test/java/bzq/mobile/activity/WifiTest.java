/*
 * Exercises the Wi-Fi screens and NetService against Robolectric's shadow WifiManager and
 * ConnectivityManager, with SMCCore's connection manager in between. setUp clears that manager's
 * static field and seeds one scan of three networks, so each test starts from the same scan and a
 * manager built for its own application. scan feeds the shadow, and rows reads back the SSIDs the
 * list adapter renders. connectTo drives the SDK directly, and captivePortal sets the capabilities
 * Android reports for the active network. Each step ends by idling the main looper, so callbacks
 * posted by the SDK reach the screens before the assertions run.
 */
package bzq.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.connection.SMCConnectionManager;
import com.ipass.smartconnect.connection.SMCWiFiNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.NetService;
import bzq.mobile.R;
import bzq.mobile.common.LocalPreferences;
import bzq.mobile.recievers.NetworkChangeReceiver;

/** Wi-Fi: the network list, connect, connection type, status notifications and the captcha page. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private Context ctx;
    private WifiManager wifi;
    private ConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        // the SDK's connection manager is made on first use with this test's application
        java.lang.reflect.Field manager = SMCCore.class.getDeclaredField("connectionManager");
        manager.setAccessible(true);
        manager.set(null, null);
        ctx = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Secured Home at -70 dBm, open Free_Carmel at -55 and open Cafe at -60. The list test
        // expects Free_Carmel, Cafe, Home, which is strongest signal first.
        scan("Home", -70, "[WPA2-PSK-CCMP][ESS]", "Free_Carmel", -55, "[ESS]", "Cafe", -60, "[ESS]");
    }

    /** The device's scan: SSID, level (dBm), capabilities, ... */
    private void scan(Object... ssidLevelCaps) {
        List<ScanResult> results = new ArrayList<>();
        // Reads the arguments three at a time. A count not divisible by three throws
        // ArrayIndexOutOfBoundsException, and a value of the wrong type throws ClassCastException.
        // scan() with no arguments sets an empty result list.
        for (int i = 0; i < ssidLevelCaps.length; i += 3) {
            ScanResult r = new ScanResult();
            r.SSID = (String) ssidLevelCaps[i];
            r.level = (Integer) ssidLevelCaps[i + 1];
            r.capabilities = (String) ssidLevelCaps[i + 2];
            results.add(r);
        }
        shadowOf(wifi).setScanResults(results);
    }

    private static List<String> rows(ListView list) {
        List<String> ssids = new ArrayList<>();
        // The null check lets a list with no adapter read as empty instead of throwing. Rows are
        // made through getView, so the text is what the adapter would show.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ssids.add(((TextView) row.findViewById(R.id.wifi_ssid)).getText().toString());
        }
        return ssids;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectTo(String ssid) throws Exception {
        // Connects to every network in the SDK's list whose SSID matches. With no match nothing is
        // connected and no error is raised.
        for (Object n : SMCCore.getConnectionManager().getNetworks().getNetworkList()) {
            if (((SMCWiFiNetwork) n).getSsid().equals(ssid)) SMCCore.getConnectionManager().connect((SMCWiFiNetwork) n);
        }
        idle();
    }

    /** Android's word on the Wi-Fi network: a captive portal (login page) or none. */
    private void captivePortal(boolean portal) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Only the Wi-Fi transport is added. The captive-portal capability is added just when
        // portal is true, so false reports a plain Wi-Fi network.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (portal) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        // Set on whichever network is active now, then the looper is idled so any callbacks posted
        // for the change have run.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        idle();
    }

    @Test
    public void networkListShowsTheScanAndATapConnects() throws Exception {
        // The controller is kept so the same activity can be paused and resumed later in the test.
        ActivityController<NetworkActivity> controller = Robolectric.buildActivity(NetworkActivity.class).setup();
        NetworkActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.list_networks);
        assertEquals(Arrays.asList("Free_Carmel", "Cafe", "Home"), rows(list));

        // Position 0 is Free_Carmel, the first row shown.
        list.performItemClick(null, 0, 0);
        idle();
        // WifiInfo reports SSIDs in quotes, so this shows the tap reached the shadow WifiManager
        // through the SDK.
        assertEquals("\"Free_Carmel\"", wifi.getConnectionInfo().getSSID());
        assertEquals("Free_Carmel", ((TextView) screen.findViewById(R.id.network_name)).getText().toString());
        assertEquals(ctx.getString(R.string.connected), ((TextView) screen.findViewById(R.id.status)).getText().toString());
        // Name, status text and signal icon together form the connected header the screen shows
        // after the connect.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connected_signal_icon).getVisibility());

        // the SDK's networks listener, which has no remove call, is there once after another resume
        controller.pause().resume();
        Field networks = SMCConnectionManager.class.getDeclaredField("networksListeners");
        networks.setAccessible(true);
        // A count of 2 would mean the second resume registered the same listener again.
        assertEquals(1, ((List<?>) networks.get(SMCCore.getConnectionManager())).size());
    }

    @Test
    public void sdkPermissionRequestsBecomeRuntimeRequestsAndTheirResultsScan() {
        // An empty scan first, so the list can only fill from the scans the permission results
        // start.
        scan();
        // The pause/resume cycle makes the screen relay the SDK's permission need as a runtime
        // request, which Robolectric records as a started activity.
        NetworkActivity screen = Robolectric.buildActivity(NetworkActivity.class).setup().pause().resume().get();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        ListView list = screen.findViewById(R.id.list_networks);
        assertTrue(rows(list).isEmpty());

        scan("Cafe", -60, "[ESS]");
        // A grant delivered with code 200 must start a scan, so the new one-network scan is
        // listed.
        screen.onRequestPermissionsResult(200, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Collections.singletonList("Cafe"), rows(list));
        // the base class's callback (code 123) is set: a grant scans again instead of failing
        scan("Cafe", -60, "[ESS]", "Free_Port", -50, "[ESS]");
        screen.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // The new, stronger Free_Port is listed first, which shows that the second grant also
        // rescanned.
        assertEquals(Arrays.asList("Free_Port", "Cafe"), rows(list));
    }

    @Test
    public void wifiThatStaysOffListsNothingAndTheScreenStays() {
        // Wi-Fi is off and cannot be changed, so any attempt by the app to turn it on fails.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false);
        NetworkActivity screen = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_networks);
        // No adapter is ever set, yet the screen keeps running instead of finishing.
        assertNull(list.getAdapter());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void connectionTypeChoiceIsStoredAndApplied() throws Exception {
        ChangeConnectionTypeActivity screen = Robolectric.buildActivity(ChangeConnectionTypeActivity.class).setup().get();
        // Choosing strong networks and pressing OK stores choice 1 with rank 60. It also turns
        // auto-connect on both in preferences and in the SDK.
        screen.findViewById(R.id.ll_strong_networks).performClick();
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(1, LocalPreferences.getIntPreference(ctx, "netTypeNum"));
        assertEquals(60, LocalPreferences.getIntPreference(ctx, "autoConnectRank"));
        assertTrue(LocalPreferences.getBoolPreference(ctx, "isAutoConnect"));
        assertTrue(SMCCore.getConnectionManager().isAutoConnectEnabled());

        // A fresh screen reads the stored choice back. Unticking auto-connect then changes choice
        // 1 into 2 and turns auto-connect off in both places.
        screen = Robolectric.buildActivity(ChangeConnectionTypeActivity.class).setup().get();
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_strong_networks)).isChecked());
        screen.findViewById(R.id.cb_auto_connect).performClick();
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(2, LocalPreferences.getIntPreference(ctx, "netTypeNum"));
        assertFalse(LocalPreferences.getBoolPreference(ctx, "isAutoConnect"));
        assertFalse(SMCCore.getConnectionManager().isAutoConnectEnabled());
    }

    @Test
    public void statusChangePostsTheInfoNotificationAndACaptchaOpensTheCaptchaScreen() throws Exception {
        // Agreement is stored so main does not detour to Onboarding.
        ctx.getSharedPreferences("Shared_Info_Between_Activites", Context.MODE_PRIVATE).edit().putString("GlobalParamOnboarding", "Agree").commit();
        HippoMainActivity main = Robolectric.buildActivity(HippoMainActivity.class).setup().get();
        // Main starts more than one service. The loop skips ahead to NetService's start intent and
        // throws a NullPointerException if there is none. buildService then runs that service only
        // through create.
        Intent service = shadowOf(main).getNextStartedService();
        while (!NetService.class.getName().equals(service.getComponent().getClassName())) service = shadowOf(main).getNextStartedService();
        ServiceController<NetService> running = Robolectric.buildService(NetService.class, service).create();
        // Posts a connection notification first, so the test can check that NetService's later
        // status updates leave its tap intent usable.
        Bnotifications.connectionNotification(ctx, "Connected to free Wi-Fi: Free_Carmel", NetworkChangeReceiver.NetworkKinds.FREE_WIFI);

        connectTo("Free_Carmel");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Association shows its status text in notification 44.
        assertEquals(ctx.getString(R.string.ASSOCIATED),
                shadowOf(nm).getNotification(44).extras.getCharSequence("android.text").toString());
        // the connection notification still opens the app
        assertFalse(shadowOf(shadowOf(nm).getNotification(Bnotifications.CONNECTION_NOTIFICATION_ID).contentIntent).isCanceled());

        // A captive portal makes the app start CaptchaActivity with an http URL and remove
        // notification 44.
        captivePortal(true);
        Intent captcha = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptchaActivity.class.getName(), captcha.getComponent().getClassName());
        assertTrue(captcha.getStringExtra("captchaUrl").startsWith("http://"));
        assertNull(shadowOf(nm).getNotification(44));

        running.destroy(); // a stopped service shows no more statuses
        // The service was destroyed just before, so a portal change now posts no status.
        captivePortal(false);
        assertNull(shadowOf(nm).getNotification(44));
    }

    @Test
    public void passingTheCaptchaPageClosesItAndReturnsToTheApp() throws Exception {
        connectTo("Free_Carmel");
        captivePortal(true);
        Intent intent = new Intent(ctx, CaptchaActivity.class).putExtra("captchaUrl", "http://portal.example/");
        CaptchaActivity screen = Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
        // The captcha screen loads exactly the URL it was given in its extra.
        assertEquals("http://portal.example/", shadowOf((WebView) screen.findViewById(R.id.captcha_web_view)).getLastLoadedUrl());

        // Once Android stops reporting a portal, the screen finishes and restarts the app at the
        // splash.
        captivePortal(false);
        assertTrue(screen.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
