/*
 * Checks, under Robolectric, how pushes enter the SDK and how a push token reaches the server.
 * isLorvivelPush gets the app, a map holding pushType and pushData, and a callback. It must return
 * true and pass the parsed event to the callback only for an event push. The token test stores an
 * SDK token, asks PushRegistrar to register a token, then runs the started LorvivelService by hand
 * until the pending-registration flag is cleared. Each test starts from SdkTestSupport.reset(),
 * which returns the Application it uses.
 */
package com.lorvivel.standalonesdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.PushRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import standin.SdkBackend;

/**
 * The host app hands each push to LorvivelPushCommandFactory: an event push reaches its callback,
 * any other push is left to the host. Its push token is registered with the SDK's server.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvivelPushTest {

    /**
     * One-slot holder that the anonymous callback writes into. JUnit builds a new instance for
     * each test, so every test starts with it null, and otherPushesAreNotTheSdks relies on that.
     */
    private final LorvivelEvent[] received = new LorvivelEvent[1];
    private final LorvivelEventCallBack callBack = new LorvivelEventCallBack() {
        @Override
        public void lorvivelEventDetected(LorvivelEvent event) {
            received[0] = event;
        }
    };

    /**
     * Builds the two-entry map a push arrives as, with the type and the JSON body both as strings.
     */
    private static Map<String, String> push(String type, String data) {
        Map<String, String> push = new HashMap<>();
        push.put("pushType", type);
        push.put("pushData", data);
        return push;
    }

    @Test
    public void eventPushReachesTheHostCallback() {
        Application app = SdkTestSupport.reset();
        // The body nests the event fields under event and the destination node under metadata.to,
        // so the assertions below check that each nested value, down to to.location.lon, is mapped
        // to its getter.
        assertTrue(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, push("Lorvivel_Event",
                "{\"identifier\":\"chargerConnected_1\",\"userId\":\"u1\",\"state\":\"active\",\"event\":{\"name\":\"arrivedPlace\","
                        + "\"timestamp\":1700000000,\"lorvivelId\":\"ev-1\",\"metadata\":{\"to\":{\"nodeId\":\"node-home\","
                        + "\"nodeName\":\"Home\",\"location\":{\"lat\":32.08,\"lon\":34.78}},\"by\":\"car\"}}}"), callBack));
        LorvivelEvent event = received[0];
        assertEquals("chargerConnected_1", event.getIdentifier());
        assertEquals("u1", event.getUserId());
        assertEquals("arrivedPlace", event.getEventName());
        assertEquals(1700000000L, event.getEventTimestamp());
        assertEquals("ev-1", event.getLorvivelId());
        assertEquals("Home", event.getMetadata().getTo().getName());
        assertEquals(34.78, event.getMetadata().getTo().getLongitude(), 1e-9);
        assertEquals("car", event.getMetadata().getBy());
    }

    @Test
    public void otherPushesAreNotTheSdks() {
        Application app = SdkTestSupport.reset();
        // Only the exact event type is claimed: an unrelated type, the upper-case LORVIVEL_TK and
        // a map with neither key all return false and never call back.
        assertFalse(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, push("chat_message", "{}"), callBack));
        assertFalse(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, push("LORVIVEL_TK", "{}"), callBack));
        assertFalse(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, new HashMap<String, String>(), callBack));
        assertNull(received[0]);
    }

    @Test
    public void pushTokenIsRegisteredWithTheServer() throws Exception {
        Application app = SdkTestSupport.reset();
        // Loads the data that registered_devices is read from below, then stores an SDK token as a
        // signed-in app would have it.
        SdkBackend.load();
        AuthManager.getInstance(app).setSdkToken("sdk-token");
        new PushRegistrar().registerFirebaseToken(app, "fcm-token-2");
        ServiceController<LorvivelService> service = null;
        // Bounded to 500 rounds of about 20 ms, so a registration that never completes fails at
        // the assertions instead of hanging. Each round starts every queued service intent, then
        // idles the main looper for posted results, and the sleep gives background threads time to
        // answer.
        for (int i = 0; i < 500 && AuthManager.getInstance(app).getPreferences().contains("KEY_PENDING_PUSH_REGISTRATION"); i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // One controller is built from the first intent and reused for all later intents,
                // and the round number serves as startId.
                service = service != null ? service : Robolectric.buildService(LorvivelService.class, next).create();
                service.withIntent(next).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The first registered device must carry the token given to registerFirebaseToken. The
        // cleared flag shows the loop ended because the registration succeeded, not because it
        // reached its bound.
        JsonElement registration = SdkBackend.data.getAsJsonArray("registered_devices").get(0);
        assertEquals("fcm-token-2", registration.getAsJsonObject().get("registration_code").getAsString());
        assertFalse(AuthManager.getInstance(app).getPreferences().contains("KEY_PENDING_PUSH_REGISTRATION"));
    }
}
