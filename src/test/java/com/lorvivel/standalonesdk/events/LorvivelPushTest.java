package com.lorvivel.standalonesdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorvivel.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The host app hands each push to LorvivelPushCommandFactory: an event push reaches its callback,
 * any other push is left to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvivelPushTest {

    private final LorvivelEvent[] received = new LorvivelEvent[1];
    private final LorvivelEventCallBack callBack = new LorvivelEventCallBack() {
        @Override
        public void lorvivelEventDetected(LorvivelEvent event) {
            received[0] = event;
        }
    };

    private static Map<String, String> push(String type, String data) {
        Map<String, String> push = new HashMap<>();
        push.put("pushType", type);
        push.put("pushData", data);
        return push;
    }

    @Test
    public void eventPushReachesTheHostCallback() {
        Application app = SdkTestSupport.reset();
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
        assertFalse(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, push("chat_message", "{}"), callBack));
        assertFalse(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, push("LORVIVEL_TK", "{}"), callBack));
        assertFalse(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app, new HashMap<String, String>(), callBack));
        assertNull(received[0]);
    }
}
