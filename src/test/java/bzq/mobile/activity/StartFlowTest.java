/*
 * Drives the app's start screens under Robolectric against StandInServer, and checks which
 * activity each step starts next and what it leaves in preferences and in SMCCore. setUp starts
 * the server, empties AppBackend.USERS and uses reflection to write static fields of SMCCore,
 * AppDataRep and ApiManager back to fixed values, so no test sees another's activation, suspension
 * or singleton. Each test builds an activity and plays a user action or system callback on it. It
 * then uses next to pump the main looper until that activity asks to start another. Most
 * main-screen tests call agree first so main does not detour to Onboarding.
 */
package bzq.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import com.ipass.smartconnect.SMCCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.R;
import bzq.mobile.api.ApiManager;
import bzq.mobile.common.GeneralConstants;
import bzq.mobile.common.LocalPreferences;
import standin.AppBackend;
import standin.StandInServer;

/** The start: splash, login, main screen, onboarding and sleep, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * The redirect prefix that LoginActivity's WebViewClient intercepts. Tests append a status and
     * its parameters, as in success&identifier=12345#678.
     */
    private static final String LOGIN = "https://wifireg-mobile.telco.example/login?status=";
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        StandInServer.start();
        AppBackend.USERS.clear();
        // These statics outlive a single test in the same JVM. Without this reset, a test run
        // after loginRedirectCreatesUserAndOpensMain would already see isActivated as true.
        reset(SMCCore.class, "activationStatus", SMCCore.ACTIVATION_NONE);
        reset(SMCCore.class, "suspended", false);
        // Clearing the singletons means no instance made in an earlier test, with that test's
        // state, can be reused here.
        reset(AppDataRep.class, "instance", null);
        reset(ApiManager.class, "instance", null);
    }

    /**
     * Writes a private static field. The null receiver in set works only because the field is
     * static; an instance field's name would throw.
     */
    private static void reset(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The activity the app starts next, waiting for answers from the stand-in server. */
    private static Intent next(Activity from) throws InterruptedException {
        // Polls up to 1000 times. Each pass idles the main looper so posted callbacks run, then
        // sleeps 10 ms so server replies on other threads can arrive, giving about 10 s at most.
        // peek leaves the intent queued so the get below still returns it. On timeout get returns
        // null, and the caller's getComponent then fails with a NullPointerException.
        for (int i = 0; i < 1000 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(from).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> cls) {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown
        // as on a real launch.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private Intent splashEnds() throws InterruptedException {
        SplashScreenActivity splash = start(SplashScreenActivity.class);
        // Robolectric plays no media, so the end of the splash video is simulated by calling its
        // completion listener directly. The splash must then finish and name its successor.
        shadowOf((VideoView) splash.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        assertTrue(splash.isFinishing());
        return next(splash);
    }

    private void agree() {
        // The file and key that Onboarding's agreement is read from. With "Agree" stored, a new
        // HippoMainActivity starts nothing by itself, as
        // onboardingAgreementSkipsOnboardingNextTime shows.
        ctx.getSharedPreferences("Shared_Info_Between_Activites", Context.MODE_PRIVATE).edit().putString("GlobalParamOnboarding", "Agree").commit();
    }

    private static WebView redirect(LoginActivity login, String url) {
        WebView web = login.findViewById(R.id.webview);
        // true means the client handled the URL itself instead of letting the WebView load it. The
        // WebView is returned so the caller can check what was loaded next.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return web;
    }

    @Test
    public void newUserStartReachesLogin() throws Exception {
        // With empty preferences the splash leads to login and sets isHippoVersion to true.
        assertEquals(LoginActivity.class.getName(), splashEnds().getComponent().getClassName());
        assertTrue(LocalPreferences.getBoolPreference(ctx, "isHippoVersion"));
    }

    @Test
    public void loginRedirectCreatesUserAndOpensMain() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // The identifier keeps its # in customerId, is cut at # for CI, and has # replaced by _ in
        // the server user name. So 12345#678 gives 12345_678 plus the constant ending, with F_NAME
        // 12345.
        redirect(login, LOGIN + "success&identifier=12345#678");
        assertEquals(HippoMainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("12345#678", LocalPreferences.getStringPreference(ctx, "customerId"));
        assertEquals("12345", LocalPreferences.getStringPreference(ctx, "CI"));
        String user = "12345_678" + GeneralConstants.BEZEQ_USERNAME_END;
        assertEquals("12345", AppBackend.USERS.get(user).get("F_NAME").getAsString());
        // The locally stored token must equal the one AppBackend holds for the user it created,
        // which ties the stored value to the server reply.
        assertEquals(AppBackend.USERS.get(user).get("acaToken").getAsString(),
                LocalPreferences.getStringPreference(ctx, GeneralConstants.ACA_TOKEN));
        assertTrue(SMCCore.isActivated());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWhenTheServerFailsStillOpensMainWithoutTheCustomer() throws Exception {
        // Points the app at a port with nothing listening, so every request fails. Login still
        // opens main, but customerId stays empty and the SDK stays unactivated.
        System.setProperty(StandInServer.SETTING, "https://127.0.0.1:1");
        LoginActivity login = start(LoginActivity.class);
        redirect(login, LOGIN + "success&identifier=12345#678");
        assertEquals(HippoMainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("", LocalPreferences.getStringPreference(ctx, "customerId"));
        assertFalse(SMCCore.isActivated());
    }

    @Test
    public void failedLoginReloadsTheLoginPage() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        WebView web = redirect(login, LOGIN + "failure&errorId=100");
        // A failure reloads the login page with a seq query instead of leaving the screen.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://wifireg-mobile.telco.example?seq="));
        assertNull(shadowOf(login).getNextStartedActivity());
        // customerId was never written, so it reads as null, unlike the empty string a logout
        // leaves.
        assertNull(LocalPreferences.getStringPreference(ctx, "customerId"));
    }

    @Test
    public void aLoginPageThatLoadsQuicklyLeavesNoProgressShown() throws Exception {
        // the page finishes right after the screen is created, within the first request's delay
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        // The activity is only created, not resumed, so the WebView has just its first load.
        WebView web = login.findViewById(R.id.webview);
        // Reports the page as finished for the same URL the activity loaded during create.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // the delayed start of the first progress request comes after the page has finished
        Thread.sleep(1800);
        // Runs the delayed progress request only now. It comes after the page finished, so it must
        // leave the latest dialog hidden.
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog would return null if no dialog had ever been made, so this line also
        // requires that one exists.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineLoginShowsTheDialogAndTheOfflinePage() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline before create runs, so the activity takes
        // its offline branch at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = start(LoginActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.no_internet_connection), shadowOf(dialog).getMessage().toString());
        WebView web = login.findViewById(R.id.webview);
        // Besides the dialog, the WebView shows the bundled offline page from the app's assets.
        assertEquals("file:///android_asset/offline/ErrorApp.htm", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void returningUserStartGoesToMainAndActivates() throws Exception {
        // isHippoVersion, a customerId and an ACA token together make the splash skip login. The
        // stored token is also what activates the SDK.
        LocalPreferences.setParameter(ctx, "isHippoVersion", true);
        LocalPreferences.setParameter(ctx, "customerId", "12345#678");
        LocalPreferences.setParameter(ctx, GeneralConstants.ACA_TOKEN, "token-1");
        assertEquals(HippoMainActivity.class.getName(), splashEnds().getComponent().getClassName());
        assertTrue(SMCCore.isActivated());
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        agree();
        LocalPreferences.setParameter(ctx, "customerId", "12345#678");
        // Activated beforehand so the test can see logout suspend the SDK.
        SMCCore.activate("token-1");
        HippoMainActivity main = start(HippoMainActivity.class);
        // With agreement stored, main starts nothing on its own, so any later start comes from the
        // logout click.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.btn_logout).performClick();
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        // Logout writes customerId as an empty string and suspends the SDK rather than leaving it
        // active.
        assertEquals("", LocalPreferences.getStringPreference(ctx, "customerId"));
        assertTrue(SMCCore.isSuspended());
    }

    @Test
    public void onboardingAgreementSkipsOnboardingNextTime() throws Exception {
        // No agreement is stored in this test, so main sends the user to Onboarding first.
        HippoMainActivity main = start(HippoMainActivity.class);
        assertEquals(Onboarding.class.getName(), next(main).getComponent().getClassName());
        // A fresh Onboarding is built directly because Robolectric does not launch the intent main
        // recorded.
        Onboarding onboarding = start(Onboarding.class);
        onboarding.findViewById(R.id.Button_confirmation).performClick();
        // Confirming first asks for runtime permissions, recorded as a started activity with this
        // action, and then goes back to main.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(onboarding).getAction());
        assertEquals(HippoMainActivity.class.getName(), next(onboarding).getComponent().getClassName());

        // The second Onboarding finishes at once and forwards to main, and a new main no longer
        // starts Onboarding.
        Onboarding again = start(Onboarding.class);
        assertTrue(again.isFinishing());
        assertEquals(HippoMainActivity.class.getName(), next(again).getComponent().getClassName());
        assertNull(shadowOf(start(HippoMainActivity.class)).getNextStartedActivity());
    }

    @Test
    public void mainOpenedFromTheLocationNotificationClearsIt() {
        agree();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Bnotifications.locationNotification(ctx);
        // The notification's PendingIntent holds the intent a tap would send. Building main from
        // it models that tap.
        Intent opens = shadowOf(shadowOf(nm).getNotification(Bnotifications.LOCATION_NOTIFICATION_ID).contentIntent).getSavedIntent();
        Robolectric.buildActivity(HippoMainActivity.class, opens).setup();
        assertNull(shadowOf(nm).getNotification(Bnotifications.LOCATION_NOTIFICATION_ID));
    }

    @Test
    public void sendLogsButtonOpensTheMailChooser() throws Exception {
        agree();
        HippoMainActivity main = start(HippoMainActivity.class);
        main.findViewById(R.id.btn_send_logs).performClick();
        // Sending logs hands the mail off through a chooser rather than one fixed app.
        assertEquals(Intent.ACTION_CHOOSER, next(main).getAction());
    }

    @Test
    public void sleepButtonReturnsToMain() throws Exception {
        agree();
        HippoMainActivity main = start(HippoMainActivity.class);
        main.findViewById(R.id.btn_sleep).performClick();
        // The sleep screen is built by hand afterwards, and its wake-up button must go back to
        // main and finish itself.
        assertEquals(SleepActivity.class.getName(), next(main).getComponent().getClassName());
        SleepActivity sleep = start(SleepActivity.class);
        sleep.findViewById(R.id.wakeup_btn).performClick();
        assertEquals(HippoMainActivity.class.getName(), next(sleep).getComponent().getClassName());
        assertTrue(sleep.isFinishing());
    }
}
