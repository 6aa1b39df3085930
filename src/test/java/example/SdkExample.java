/*
 * Drives the SDK client through one anonymous sign-in and then a chain of asynchronous requests,
 * printing every callback result. Each request is followed by android(), which keeps running the
 * services and main-thread queue until a condition holds, so results arrive before the next call
 * is made. Sign-in completion is read from the client's authentication state, but the four later
 * requests signal completion through the shared done flag, which is reset between them. The
 * running map is the one piece of state carried across every wait.
 */
package example;

import android.app.Application;
import android.app.Service;
import android.os.Bundle;

import com.lorvivel.SdkTestSupport;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.device.Device;
import com.lorvivel.resources.device.DevicesRequestCallback;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.standalonesdk.events.LorvivelEvent;
import com.lorvivel.standalonesdk.events.LorvivelEventCallBack;
import com.lorvivel.standalonesdk.events.LorvivelPushCommandFactory;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.standalonesdk.util.Builder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.SdkAuthBackend;
import standin.StandInServer;

/**
 * The SDK's example: a host app builds the client against the stand-in server, signs in
 * anonymously (handing the SDK the push the server sent, as the host's push handler does), lists
 * the event definitions and its subscriptions, subscribes to an event, lists the known devices,
 * reads the user's details and prints each result.
 *   mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Sent to the SDK in the sign-in request and used as the key into SdkAuthBackend.PUSHES, so
     * the pushes read back are the ones addressed to this device.
     */
    private static final String DEVICE_PUSH_TOKEN = "example-device-push-token";
    /**
     * Handed to SdkTestSupport.runServices on every wait; as a field it keeps its contents from
     * one android() call to the next within the run.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Set once at the start of run and passed to the push factory as its context.
     */
    private Application app;

    @Test
    public void run() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();

        // The app uid and secret are set right after building, before any call that talks to the
        // server.
        final LorvivelApiClient client = new Builder(app).build();
        client.setAppUid("app-bzq");
        client.setAppSecret("bzq-secret");
        print("client built, SDK " + client.getSdkVersion());

        // Registered before authenticate is called; the listener only prints, and the run does not
        // depend on it.
        client.registerAuthStateListener(new AnonymousAuthenticationStateListener() {
            @Override
            public void onStateChanged(AuthenticationState state) {
                print("sign-in state: " + state);
            }
        });
        // These callbacks only print. The wait that follows checks getAnonymousAuthenticationState
        // rather than a flag set here.
        client.authenticate(new AnonymousAuthenticationRequest(DEVICE_PUSH_TOKEN), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
                print("anonymous sign-in accepted, user token " + data.getUserToken());
            }

            @Override
            public void onFailure(int error) {
                print("anonymous sign-in failed: " + error);
            }
        });

        // The host's push handler: each push the device gets goes to the SDK first.
        android(() -> SdkAuthBackend.PUSHES.containsKey(DEVICE_PUSH_TOKEN));
        // PUSHES maps a device token to the push payloads sent to it. Each payload map is offered
        // to isLorvivelPush with the application context, and the returned boolean says whether
        // the SDK took that push as its own.
        for (Map<String, String> push : SdkAuthBackend.PUSHES.get(DEVICE_PUSH_TOKEN)) {
            boolean sdkPush = LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, push, new LorvivelEventCallBack() {
                @Override
                public void lorvivelEventDetected(LorvivelEvent event) {
                    print("event: " + event);
                }
            });
            print("push " + push.get("pushType") + " handled by the SDK: " + sdkPush);
        }
        // The pushes are handed over first, then the run waits until the client reports
        // AuthenticatedAnonymously.
        android(() -> client.getAnonymousAuthenticationState() == AuthenticationState.AuthenticatedAnonymously);
        print("signed in: " + client.isLoggedIn());

        print("location-based event definitions: " + client.getLocationBasedEvents());
        for (String name : new String[]{"chargerConnected", "leftPlace"}) {
            // Only prints whether each name is a known definition; the subscribe call below runs
            // either way.
            print("event definition " + name + " known: " + client.shouldSubscribeToEvent(name));
        }
        // A one-element array lets the anonymous callbacks change a value that the lambda in
        // android() reads, since captured locals must be effectively final. Both onSuccess and
        // onFailure set it, so the wait ends on either outcome.
        final boolean[] done = new boolean[1];
        client.subscribeToEvent("chargerConnected", "Charge reminder", new SubscriptionRequestCallbacks() {
            @Override
            public void onSuccess(String eventName, Bundle internalExtras, String description) {
                print("subscribed to " + eventName + " (" + description + ")");
                done[0] = true;
            }

            @Override
            public void onFailure(String eventName, Bundle internalExtras, int errorCode) {
                print("subscribing to " + eventName + " failed: " + errorCode);
                done[0] = true;
            }
        });
        android(() -> done[0]);
        // Reset before the next request; left true, the next android() would return at once
        // without waiting for its callback.
        done[0] = false;
        client.getSubscriptions(new GetSubscriptionsCallbacks() {
            @Override
            public void onSuccess(List<AppSubscription> subscriptions) {
                for (AppSubscription subscription : subscriptions) {
                    print("subscription: " + subscription.eventName + " (" + subscription.identifier + ")");
                }
                done[0] = true;
            }

            @Override
            public void onFailure(Bundle internalExtras, int errorCode) {
                print("subscriptions failed: " + errorCode);
                done[0] = true;
            }
        });
        android(() -> done[0]);
        done[0] = false;
        client.getKnownDevices(new DevicesRequestCallback() {
            @Override
            public void onSuccess(ArrayList<Device> devices) {
                for (Device device : devices) {
                    print("known device: " + device.getName() + " (" + device.getType() + ")");
                }
                done[0] = true;
            }

            @Override
            public void onFailure(int errorCode) {
                print("devices failed: " + errorCode);
                done[0] = true;
            }
        });
        android(() -> done[0]);
        done[0] = false;
        client.getUserDetails(new UserDetailsCallbacks() {
            @Override
            public void onSuccess(JSONObject user) {
                print("user details: " + user);
                done[0] = true;
            }

            @Override
            public void onFailure(int errorCode) {
                print("user details failed: " + errorCode);
                done[0] = true;
            }
        });
        android(() -> done[0]);
        // Called only after the last wait, so no callback is still pending when the client
        // disconnects.
        client.disconnect();
    }

    private static void print(String line) {
        System.out.println("SdkExample: " + line);
    }

    /**
     * What Android does meanwhile: runs the services the SDK started and the main thread's queue,
     * until the condition holds (at most 20 s).
     */
    private void android(BooleanSupplier until) throws Exception {
        // runServices returns false if the condition never held within its limit. That case only
        // prints a line, and the run goes on with the next step.
        if (!SdkTestSupport.runServices(running, 1000, until)) {
            print("timed out");
        }
    }
}
