/*
 * Tests subscriptions with nested conditions and the node table. The setup pins the default time
 * zone to UTC and the locale to US English, so the readable condition text and the formatted date
 * do not depend on the machine, and teardown puts back the saved defaults. One test saves a
 * subscription whose condition is an and/or tree of time, day and date parts, then compares its
 * JSON and its text. The other inserts nodes, looks them up by id, role, type, label and related
 * id, and shows the node cache staying as it was until it is reloaded.
 */
package com.lorvivel.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.object.DeviceLabel;
import com.lorvivel.android.object.LorvivelObject;
import com.lorvivel.android.object.Subscription;
import com.lorvivel.android.object.subscriptioncondition.SubscriptionCondition;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsAndNodesTest {

    private Application app;
    private TimeZone zone;
    private Locale locale;

    @Before
    public void setUp() {
        app = SdkTestSupport.reset();
        // The current defaults are saved before being replaced so teardown can restore them for
        // whatever runs next.
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void subscriptionConditionsRoundTripThroughTheTableAndReadAsText() throws Exception {
        // Seven hours in milliseconds, 25,200,000; the time condition runs from it to ten hours,
        // 36,000,000, and the expected text reads this span as the morning.
        long morning = 7 * 3600 * 1000L;
        long start = 1700000000000L;
        // Keys are written quoted and in the order the serializer emits them, so the stored
        // condition can be compared character for character with this string.
        String condition = "{\"type\":\"and\",\"conditions\":[{\"type\":\"time\",\"start\":" + morning + ",\"end\":" + (morning + 3 * 3600 * 1000L) + "},"
                + "{\"type\":\"or\",\"conditions\":[{\"type\":\"day\",\"days\":[2,6]},{\"type\":\"date\",\"start\":" + start + "}]}]}";
        JSONObject json = new JSONObject("{lorvivelId:'s1', ownerId:'o1', resourceId:'ed1', subscriberId:'me', mute:true, updatedAt:5,"
                + " metadata:{to:{nodeId:'n1', nodeName:'Home'}}}").put("condition", new JSONObject(condition));
        SubscriptionsTable.getInstance().saveSubscription(app, Subscription.fromJson(json));

        Subscription stored = SubscriptionsTable.getInstance().getSubscription(app, "s1");
        assertEquals(condition, stored.condition.toJson().toString());
        // The days 2 and 6 read as Monday and Friday, and the date part uses the default date
        // format, which the setup fixed to US English in UTC.
        assertEquals("in the morning and on Monday, Friday or starting " + DateFormat.getDateInstance().format(new Date(start)),
                stored.condition.toString());
        assertTrue(stored.mute);
        assertEquals("Home", stored.metadata.get("to").nodeName);
        // A condition of an unknown type parses to null.
        assertNull(SubscriptionCondition.fromJson(new JSONObject("{type:'weather'}")));
        // a child of a type this SDK doesn't know is left out; an open-ended time reads by its start
        SubscriptionCondition withUnknown = SubscriptionCondition.fromJson(new JSONObject("{type:'or', conditions:[{type:'weather'},"
                + " {type:'time', start:" + 15 * 3600 * 1000L + "}]}"));
        // 15 hours is 54,000,000 ms; the unknown "weather" child is gone from the output.
        assertEquals("{\"type\":\"or\",\"conditions\":[{\"type\":\"time\",\"start\":54000000}]}", withUnknown.toJson().toString());
        assertEquals("in the afternoon", withUnknown.toString());
    }

    @Test
    public void nodesAreFoundByIdRoleTypeAndLabelAndCachedUntilReloaded() {
        // Unlike the other tables here, this one takes the application to get its instance.
        NodeTable nodes = NodeTable.getInstance(app);
        nodes.insertIfAbsent(node("home1", "location", "Home", "home", false), app);
        nodes.insertIfAbsent(node("me1", "person", "Me", null, true), app);
        // A second node with the id home1 is not stored: the name read back stays "Home".
        nodes.insertIfAbsent(node("home1", "location", "Other", null, false), app);

        LorvivelObject home = nodes.getNodeByLorvivelId(app, "home1");
        assertEquals("Home", home.getName());
        // Label matching ignores case: "HOME" matches the stored "home".
        assertTrue(home.matchesLabel("HOME"));
        assertFalse(home.matchesLabel("work"));
        assertEquals(32.1, home.getLatitude(), 1e-9);
        // The active node is the one built with isMe set.
        assertEquals("me1", nodes.getActiveNode(app).lorvivelId);
        assertEquals("rel-home1", nodes.getNodeByLorvivelId(app, "home1").relatedNodeId);
        assertEquals("home1", nodes.getNodeByRelatedId(app, "rel-home1").lorvivelId);
        // Only home1 has type "location"; me1 is a "person".
        assertEquals(1, nodes.getNodesByType(app, "location").size());

        assertEquals(2, nodes.getCachedNodes().size());
        nodes.insertIfAbsent(node("car1", "device", "Car", null, false), app);
        // The node inserted just now is not in the cache yet; only the explicit reload below picks
        // it up, giving three.
        assertEquals(2, nodes.getCachedNodes().size());
        nodes.loadCache(app);
        assertEquals(3, nodes.getCachedNodes().size());
    }

    /**
     * Builds a node whose type and category are the same string, whose related id is "rel-" plus
     * its id, with latitude 32.1, and with one label only when one is given.
     */
    private static LorvivelObject node(String id, String type, String name, String label, boolean isMe) {
        LorvivelObject node = new LorvivelObject();
        node.lorvivelId = id;
        node.nodeType = type;
        node.nodeCategory = type;
        node.relatedNodeId = "rel-" + id;
        node.name = name;
        node.isMe = isMe;
        node.latitude = 32.1;
        if (label != null) {
            DeviceLabel deviceLabel = new DeviceLabel();
            deviceLabel.value = label;
            node.labels.add(deviceLabel);
        }
        return node;
    }
}
