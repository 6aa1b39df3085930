/*
 * Triggers the app's broadcast receivers, AlarmService and logging the way the system would, then
 * checks alarms, notifications, stored flags and SMCCore state. broadcast finds the one manifest
 * receiver in the app's own package for an intent and calls onReceive directly.
 * startedAlarmService then runs the service the app asked to start and returns the alarm it set.
 * setUp starts StandInServer and writes SMCCore's activation and suspension back to fixed values,
 * since those statics outlive a test. Work finished on other threads is awaited with waitFor,
 * which idles the main looper between polls.
 */
package bzq.mobile.recievers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ipass.smartconnect.SMCCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import bzq.mobile.AlarmService;
import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.PlayServicesHost;
import bzq.mobile.activity.AppDataRep;
import bzq.mobile.activity.HippoMainActivity;
import bzq.mobile.common.LocalPreferences;
import standin.StandInServer;

/** The app's background jobs, each started by its broadcast or alarm as the system would. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * The notification id the update check posts under, as the tests read it back.
     */
    private static final int UPDATE = 55;
    private Application app;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (String field : new String[] {"activationStatus", "suspended"}) {
            Field f = SMCCore.class.getDeclaredField(field);
            f.setAccessible(true);
            // Puts false into suspended and ACTIVATION_NONE into activationStatus. Casting both
            // branches to Object gives the conditional the type Object, so each value reaches set
            // unchanged.
            f.set(null, field.equals("suspended") ? (Object) false : (Object) SMCCore.ACTIVATION_NONE);
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 500 polls 10 ms apart, about 5 s. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Delivers the broadcast as the system does, to each receiver that the manifest declares for it
     * (Robolectric's own sendBroadcast drops the data part of manifest filters).
     */
    private void broadcast(Intent intent) throws Exception {
        List<ResolveInfo> receivers = new ArrayList<>();
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // the app's own; the SDK beside it declares receivers for some of the same actions
            if (r.activityInfo.name.startsWith("bzq.mobile.")) receivers.add(r);
        }
        // Exactly one app receiver must match. None or two fails here, rather than the intent
        // going undelivered or being delivered twice.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        // Idled afterwards so work the receiver posted to the main thread has run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next start request for AlarmService, if any (PWFApplication also starts a service). */
    private Intent nextAlarmServiceStart() {
        // Drains started services until AlarmService turns up. Other start requests are used up on
        // the way, and null is returned once the queue is empty.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (start.getComponent().getClassName().equals(AlarmService.class.getName())) return start;
        }
        return null;
    }

    /** Plays the system's part: runs AlarmService for the start request the app made. */
    private ShadowAlarmManager.ScheduledAlarm startedAlarmService() {
        Intent start = nextAlarmServiceStart();
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        // The alarm read is the next one scheduled, and it must be an RTC_WAKEUP alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        return alarm;
    }

    private void appVersion(int code) {
        // The version check reads this code. With 3, the server reply counts as up to date.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = code;
    }

    @Test
    public void bootSetsTheAlarmAndWithTheStopFlagStoredCancelsIt() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot starts AlarmService, which schedules a wake-up alarm whose PendingIntent carries
        // the START_ALARM action.
        assertEquals("mypackage.START_ALARM", shadowOf(startedAlarmService().operation).getSavedIntent().getAction());

        LocalPreferences.setParameter(app, "stop-background-check", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With stop-background-check stored, boot stops the service instead of starting it and
        // leaves no alarm.
        assertNull(nextAlarmServiceStart());
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmChecksTheVersionAndMustUpdatePostsTheUpdateNotificationForFifteenSeconds() throws Exception {
        // Setting up main starts AlarmService. Firing its alarm runs the version check against
        // StandInServer.
        Robolectric.buildActivity(HippoMainActivity.class).setup();
        alarms.fireAlarm(startedAlarmService());
        waitFor(() -> shadowOf(notifications).getNotification(UPDATE) != null);
        Notification update = shadowOf(notifications).getNotification(UPDATE);
        assertEquals("A new version of the app is out and is needed to connect to free Wi-Fi: please update",
                shadowOf(update).getContentText().toString());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=bzq.mobile"),
                shadowOf(update.contentIntent).getSavedIntent().getData());
        // The check writes the flag as false, so it is present but not set.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("stop-background-check"));
        assertFalse(LocalPreferences.getBoolPreference(app, "stop-background-check"));

        // After 15 more seconds of main-looper time, the update notification is removed.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertNull(shadowOf(notifications).getNotification(UPDATE));
    }

    @Test
    public void stopFlagOfTheVersionCheckStopsTheBackgroundCheck() throws Exception {
        appVersion(3);
        Robolectric.buildActivity(HippoMainActivity.class).setup();
        alarms.fireAlarm(startedAlarmService());
        // An up-to-date reply sets the flag to true and stops AlarmService.
        waitFor(() -> LocalPreferences.getBoolPreference(app, "stop-background-check"));
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size()); // up to date: no update notification

        // A later start of main sees the stored flag, so it neither starts AlarmService nor sets
        // an alarm.
        Robolectric.buildActivity(HippoMainActivity.class).setup();
        assertNull(nextAlarmServiceStart());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void connectivityChangeShowsTheConnectionForASignedInUserAndClearsForASignedOutOne() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Free-Cafe");
        shadowOf(wifi).setConnectionInfo(info);
        // Free-Cafe is open and Home is secured, and the device is connected to Free-Cafe over
        // Wi-Fi.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Free-Cafe", "00:11", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("Home", "00:22", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // A stored customerId counts as signed in, so the connectivity broadcast posts the
        // connection notification.
        LocalPreferences.setParameter(app, "customerId", "12345#678");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Notification shown = shadowOf(notifications).getNotification(Bnotifications.CONNECTION_NOTIFICATION_ID);
        assertEquals("Connected to free Wi-Fi: Free-Cafe", shadowOf(shown).getContentText().toString());

        shadowOf(info).setSSID("Home"); // a secured, private network: no notifications
        // After the Wi-Fi state change, the earlier notification is gone and no new one is posted
        // for Home.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(0, shadowOf(notifications).size());

        shadowOf(info).setSSID("Free-Cafe");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Signing out between the two broadcasts makes the second one clear what the first posted.
        LocalPreferences.setParameter(app, "customerId", "");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void locationOutsideTheCountryPostsTheLocationNotificationAndInsideDoesNot() throws Exception {
        // The app's location checks read PlayServicesHost.lastLocation, and PlayServicesHost.asked
        // is polled as the number of checks made.
        PlayServicesHost.install(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Intent airplane = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);

        PlayServicesHost.lastLocation = PlayServicesHost.at(32.08, 34.78); // in the country
        broadcast(airplane);
        // A location in the country yields a check but no notification.
        waitFor(() -> PlayServicesHost.asked == 1);
        assertEquals(0, shadowOf(notifications).size());

        PlayServicesHost.lastLocation = PlayServicesHost.at(48.85, 2.35);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        broadcast(airplane); // in airplane mode the place is not checked
        waitFor(() -> PlayServicesHost.asked == 2);
        assertEquals(0, shadowOf(notifications).size());

        // With airplane mode off and a location abroad, the location notification is posted, and
        // its tap intent carries its own id.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        broadcast(airplane);
        waitFor(() -> shadowOf(notifications).getNotification(Bnotifications.LOCATION_NOTIFICATION_ID) != null);
        Intent opens = shadowOf(shadowOf(notifications).getNotification(Bnotifications.LOCATION_NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(Bnotifications.LOCATION_NOTIFICATION_ID, opens.getIntExtra("notificationId", 0));
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        // Ten seconds later no service binding remains.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty()); // each check's client disconnected
    }

    @Test
    public void packageReplacedResumesTheWifiSdkOnlyForASignedInUser() throws Exception {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:bzq.mobile"));
        SMCCore.activate("token-1");
        SMCCore.suspend();
        broadcast(replaced);
        // Without CI stored, a replace of this package leaves the SDK suspended.
        assertTrue(SMCCore.isSuspended()); // never signed in

        LocalPreferences.setParameter(app, "CI", "12345");
        // A replace intent naming another package does not resume the SDK, even with CI stored.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertTrue(SMCCore.isSuspended());
        broadcast(replaced);
        assertFalse(SMCCore.isSuspended());

        // logOut suspends the SDK again, and after it a replace no longer resumes.
        AppDataRep.getInstance().logOut();
        assertTrue(SMCCore.isSuspended());
        broadcast(replaced);
        assertTrue(SMCCore.isSuspended());
    }

    @Test
    public void sendLogMailsTheWifiSdkLogThroughAChooser() throws Exception {
        // A line written through the app's Log must show up in smc.log inside the zip attached to
        // the mail, in the I/tag: message form.
        bzq.mobile.utils.Log.i("NetService", "connected to Free-Cafe");
        bzq.mobile.utils.Log.sendLog(app);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped inside the chooser and carries the zip as its stream.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("logs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipFile file = new ZipFile(zip.getPath())) {
            String log = new String(StandInServer.readAll(file.getInputStream(file.getEntry("smc.log"))), "UTF-8");
            assertTrue(log, log.contains("I/NetService: connected to Free-Cafe"));
        }
    }
}
