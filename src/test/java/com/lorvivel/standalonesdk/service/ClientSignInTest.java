/*
 * Drives sign-in through LorvivelApiClient with fresh backend data for each test. Anonymous
 * sign-in sends a request, the server queues a token push for the device in SdkAuthBackend.PUSHES,
 * and the test feeds that push back through LorvivelPushCommandFactory to finish the sign-in.
 * Meanwhile a retry job is scheduled that carries the push request's code. Phone sign-in opens
 * AppAuthenticationLightActivity, and the test clicks through it using the SMS code the backend
 * recorded. Both callbacks write into the shared result slot, and run() pumps started services and
 * the main looper until its condition holds.
 */
package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.authentication.PushRequestReceiver;
import com.lorvivel.dashboard.activity.AppAuthenticationLightActivity;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AuthenticationRequest;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.standalonesdk.events.LorvivelPushCommandFactory;
import com.lorvivel.standalonesdk.util.Builder;
import com.lorvivel.sync.AuthManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.SdkAuthBackend;
import standin.SdkBackend;

/**
 * A host app signs in through the client against the stand-in server: anonymously, completed by the
 * push the server sent, and by phone on the SDK's own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSignInTest {

    private Application app;
    private LorvivelApiClient client;
    /**
     * Passed to SdkTestSupport.runServices on every run() call in a test, so the services it
     * tracks persist from one call to the next.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds the last callback outcome: the data object on success or the boxed int error code on
     * failure, so tests either cast it or compare it to an int.
     */
    private final Object[] result = new Object[1];
    private final AnonymousAuthenticateCallBack anonymousCallback = new AnonymousAuthenticateCallBack() {
        @Override
        public void onSuccess(AnonymousAuthenticateData data) {
            result[0] = data;
        }

        @Override
        public void onFailure(int error) {
            result[0] = error;
        }
    };
    private final AuthenticateCallback phoneCallback = new AuthenticateCallback() {
        @Override
        public void onSuccess(AuthenticateData data) {
            result[0] = data;
        }

        @Override
        public void onFailure(int error) {
            result[0] = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.reset();
        SdkBackend.load();
        SdkAuthBackend.load();
        // A fresh client for each test, given the app id that later shows up in the
        // AuthenticateData and in the per-app token lookup.
        client = new LorvivelApiClient(new Builder(app));
        client.setAppUid("app-bzq");
        client.setAppSecret("bzq-secret");
    }

    /** Runs the started services and the main thread until the condition holds. */
    private void run(BooleanSupplier until) throws Exception {
        SdkTestSupport.runServices(running, until);
    }

    /** A token push whose content isn't the token JSON. */
    private static Map<String, String> badPush() {
        Map<String, String> bad = new HashMap<>();
        // The lower-case lorvivel_tk type is claimed as an SDK push, but the content is not
        // base64, so it can't be decoded into the token JSON.
        bad.put("pushType", "lorvivel_tk");
        bad.put("pushData", "{\"content\":\"abc not base64 at all xyz\"}");
        return bad;
    }

    /** The push request's code that the pending retry job carries. */
    private String retryCode() {
        // Reads pending job 123321 from JobScheduler. getPendingJob returns null when no such job
        // is scheduled, so this throws if the retry was never scheduled.
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(123321).getExtras().getString("REQUEST_CODE");
    }

    @Test
    public void anonymousSignInCompletesWithTheServersPush() throws Exception {
        assertTrue(client.authenticate(new AnonymousAuthenticationRequest("device-1"), anonymousCallback));
        // Waits until the server has queued the token push for device-1. By then the callback has
        // its user token, but the state stays AccessTokenRequested until that push is handled.
        run(() -> SdkAuthBackend.PUSHES.containsKey("device-1"));
        assertEquals(AuthManager.getInstance(app).getUserToken(), ((AnonymousAuthenticateData) result[0]).getUserToken());
        assertEquals(AuthenticationState.AccessTokenRequested, client.getAnonymousAuthenticationState());
        // the retries carry the push token the server gave
        assertTrue(retryCode().startsWith("push-"));

        // a token push whose content isn't the token JSON is dropped and leaves the state as it was
        assertTrue(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, badPush(), null));
        // Lets any work posted by the bad push run before the state is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AuthenticationState.AccessTokenRequested, client.getAnonymousAuthenticationState());
        assertNull(AuthManager.getInstance(app).getSdkToken());

        // The real push from the server is passed with a null callback, because a token push is
        // not delivered to the host.
        assertTrue(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, SdkAuthBackend.PUSHES.get("device-1").get(0), null));
        run(() -> client.getAnonymousAuthenticationState() == AuthenticationState.AuthenticatedAnonymously);
        assertNotNull(AuthManager.getInstance(app).getSdkToken());
        String appToken = AuthManager.getInstance(app).getAccessTokenForApp("app-bzq");
        assertTrue(appToken.startsWith("app-"));
        assertTrue(client.isLoggedIn());
        Intent success = null;
        // Keeps the last success broadcast. If none was sent, success stays null and the
        // getParcelableExtra call below throws.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL".equals(intent.getAction())) success = intent;
        }
        AuthenticateData data = success.getParcelableExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA");
        assertEquals("app-bzq", data.getAppId());
        assertEquals(appToken, data.getAccessToken());
    }

    @Test
    public void aRefusedRetryAfterABadTokenPushFailsTheSignIn() throws Exception {
        assertTrue(client.authenticate(new AnonymousAuthenticationRequest("device-1"), anonymousCallback));
        run(() -> SdkAuthBackend.PUSHES.containsKey("device-1"));
        String code = retryCode();
        assertTrue(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, badPush(), null));
        // the server has forgotten the push token when the retry sends it again
        SdkAuthBackend.load();
        // Fires the retry receiver directly with the saved code instead of waiting for the job, so
        // the retry meets the reloaded server that no longer knows the token.
        new PushRequestReceiver().onReceive(app, new Intent("action.alarm.retry_push_request").putExtra("REQUEST_CODE", code));
        // The refused retry moves the state to FailedReceivingAccessToken, and a failure broadcast
        // is sent as well.
        run(() -> client.getAnonymousAuthenticationState() == AuthenticationState.FailedReceivingAccessToken);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.lorvivel.android.SDK_AUTHENTICATE_FAILED".equals(i.getAction())));
    }

    /** Signs in by phone on the light screen, entering the SMS code the server sent or a wrong one. */
    private void phoneSignIn(boolean rightCode) throws Exception {
        String phone = "+972501234567";
        // A null first argument with a phone number starts the phone flow, which here only
        // launches the screen. The server is first contacted after the click on next.
        assertTrue(client.authenticate(new AuthenticationRequest(null, phone), phoneCallback));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppAuthenticationLightActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AppAuthenticationLightActivity.class, started).setup().get();
        screen.findViewById(R.id.lorvivel_sdk_auth_next).performClick();
        // Two waits: first until the server has recorded an SMS code for the phone, then until the
        // code field is shown, since the code can't be typed in before that.
        run(() -> SdkAuthBackend.SMS.containsKey(phone));
        run(() -> screen.findViewById(R.id.lorvivel_sdk_auth_code).isShown());
        ((EditText) screen.findViewById(R.id.lorvivel_sdk_auth_code)).setText(rightCode ? SdkAuthBackend.SMS.get(phone) : "wrong");
        screen.findViewById(R.id.lorvivel_sdk_auth_next).performClick();
        // A success and an error both set result, and the screen finishes in either case.
        run(() -> result[0] != null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void phoneSignInWithTheRightCodeCompletes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A non-UTC default zone checks how the expiry is read, and the finally block restores the
        // zone for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            phoneSignIn(true);
        } finally {
            TimeZone.setDefault(zone);
        }
        AuthenticateData data = (AuthenticateData) result[0];
        assertEquals("app-bzq", data.getAppId());
        assertTrue(data.getAccessToken().startsWith("access-"));
        assertEquals(data.getAccessToken(), AuthManager.getInstance(app).getToken());
        // the expiry the server sent (30 days ahead, in UTC) is kept as such in another time zone
        long expiry = AuthManager.getInstance(app).getPreferences().getLong("KEY_TOKEN_EXPIRY", 0);
        // Worked: 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, with one minute of slack for the time
        // the test took. Reading the expiry in the wrong zone would put it 10,800,000 ms off, so
        // the check would fail.
        assertEquals(30L * 24 * 3600 * 1000, expiry - System.currentTimeMillis(), 60000);
        // the host's client is signed in too, so a second sign-in is refused and opens no screen
        assertTrue(client.isLoggedIn());
        // Once the client is logged in, authenticate returns false and starts no activity.
        assertFalse(client.authenticate(new AuthenticationRequest(null, "+972501234567"), phoneCallback));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void phoneSignInWithAWrongCodeFails() throws Exception {
        phoneSignIn(false);
        // A wrong code gives error 1, boxed as an Integer so it equals the int 1, and no token is
        // stored.
        assertEquals(1, result[0]);
        assertNull(AuthManager.getInstance(app).getToken());
    }
}
