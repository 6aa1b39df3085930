/*
 * Checks that event definitions and devices written to their tables come back with every child
 * record. The first test stores two definitions, the second naming the first as its parent through
 * its lorvivelId, reads them by code, parent id and name, then wraps an event record against the
 * first one and checks the metadata and JSON it produces. The second test fills the capability
 * table, saves one device with nested actions, events and triggers, and reads it back by name.
 * Each test starts from the empty database that the reset gives it.
 */
package com.lorvivel.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.object.ActionArgument;
import com.lorvivel.android.object.DeviceTrigger;
import com.lorvivel.android.object.WrappedActionEventResponse;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sync.EventRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event definitions and devices come from the server with children (parameters, permissions;
 * actions, events, triggers with arguments and constraints) that live in tables of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class DefinitionsAndDevicesTest {

    private Application app;

    @Before
    public void setUp() {
        // The application returned here is the one passed to every table call, so all reads and
        // writes go to this test's fresh database.
        app = SdkTestSupport.reset();
    }

    @Test
    public void eventDefinitionsAreReadBackWithTheirChildrenAndWrapEvents() throws Exception {
        EventDefinitionTable table = EventDefinitionTable.getInstance();
        table.insertDefinition(EventDefinition.fromJson(new JSONObject("{code:'E1', name:'arrivedHome', lorvivelId:'ed1',"
                + " displayName:'Arrived home', relevancyTimespan:60, permissions:[{name:'location'}, {description:'unnamed'}],"
                + " predefinedParams:{to:{label:'home'}}, params:[{name:'to', type:'node'}, {name:'mode', type:'text'}]}")), app);
        // The parent link uses the first definition's lorvivelId ed1, not its code E1, matching
        // what getByParentId is given below.
        table.insertDefinition(EventDefinition.fromJson(new JSONObject("{code:'E2', name:'arrivedHomeByCar', lorvivelId:'ed2',"
                + " parentEventLorvivelId:'ed1', params:[{name:'to'}]}")), app);

        EventDefinition home = table.getByEventId(app, "E1");
        assertEquals("arrivedHome", home.getName());
        assertEquals(60, home.mRelevancyTimespan);
        // Two permissions were stored, one with no name; the test expects only one to be read
        // back.
        assertEquals(1, home.mAssociatedPermissions.size());
        assertEquals("home", home.mPredefinedParams.getJSONObject("to").getString("label"));
        // Parameters come back in the order they were inserted, which is why a list, not a set, is
        // compared.
        assertEquals(Arrays.asList("to", "mode"), names(home.mParams));
        // Each parameter row carries the code of the definition that owns it.
        assertEquals("E1", home.mParams.get(0).mEventDefinitionCode);
        assertEquals("ed2", table.getByParentId(app, "ed1").get(0).mLorvivelId);
        assertEquals("E2", table.getByName(app, "arrivedHomeByCar").mCode);
        // An unknown code gives null rather than an exception.
        assertNull(table.getByEventId(app, "E9"));

        EventRecord record = new EventRecord();
        record.setEventCode("E1");
        record.setTimestamp(1700000000L);
        Map<String, Object> to = new HashMap<>();
        to.put("nodeId", "n1");
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("to", to);
        metadata.put("mode", "car");
        record.setMetadata(metadata);
        // The wrapper finds its definition through the record's event code, as the lorvivelId ed1
        // in its JSON shows.
        WrappedActionEventResponse wrapped = new WrappedActionEventResponse(app, record);
        // The nested map under "to" turns into a nested JSON object, not a string.
        assertEquals("n1", wrapped.metadataToJson().getJSONObject("to").getString("nodeId"));
        assertEquals("car", wrapped.metadataToJson().getString("mode"));
        JSONObject json = wrapped.toJson();
        assertEquals("car", json.getJSONObject("actionEventResponse").getJSONObject("metadata").getString("mode"));
        assertEquals("ed1", json.getJSONObject("eventDefinition").getString("lorvivelId"));

        // Nested objects in the metadata text come back as maps, and both keys of the inner object
        // are kept.
        Map<String, Object> parsed = WrappedActionEventResponse.parseMetadata("{to:{nodeId:'n1', nodeName:'Home'}, mode:'car'}");
        assertEquals("Home", ((Map<?, ?>) parsed.get("to")).get("nodeName"));
        assertEquals(2, ((Map<?, ?>) parsed.get("to")).size());
        assertEquals("car", parsed.get("mode"));
    }

    @Test
    public void devicesAreReadBackWithActionsEventsTriggersAndConstraints() throws Exception {
        // The capabilities go in first because the device JSON names its capabilities only; the
        // description read back for "lock" can only come from this table.
        CapabilityTable.getInstance().replaceAll(app, new ArrayList<>(Arrays.asList(
                new Capability("c1", "lock", "Lock", "Locks the door", null),
                new Capability("c2", "battery", "Battery", null, null))));
        DeviceTable.getInstance().saveDevice(app, Device.fromJson(new JSONObject("{id:7, name:'Smart Lock', type:'lock',"
                + " vendor:'Acme', capabilities:[{name:'lock'}, {name:'battery'}], labels:[{value:'front_door', displayName:'Front door'}],"
                + " actions:[{action:'lock', human:'Lock it', args:[{arg:'delay', type:'int',"
                + "   constraints:[{operator:'between', firstValue:'0', secondValue:'60'}]}]}],"
                + " events:[{techName:'opened', humanName:'Opened'}],"
                + " triggers:[{techName:'level', humanName:'Battery level', operators:['gt', 'lt']}]}")));

        // The device was saved as "Smart Lock" and is found by "smart lock", so the name lookup
        // ignores case.
        Device device = DeviceTable.getInstance().getDeviceByName(app, "smart lock");
        assertEquals(7, device.getId());
        assertEquals("Front door", device.getLabels().get(0).getDisplayName());
        assertEquals("Locks the door", device.getCapabilities().get(0).getDescription());
        ActionArgument delay = device.actions.get(0).args.get(0);
        assertEquals("delay", delay.arg);
        assertEquals(1, delay.constraints.size());
        // Constraint bounds are kept as strings, so "60" is compared as text.
        assertEquals("60", delay.constraints.get(0).secondValue);
        assertEquals("Opened", device.events.get(0).humanName);
        // the event and the trigger have the action's row id, each in its own table
        assertEquals(0, device.events.get(0).args.size());
        DeviceTrigger level = device.triggers.get(0);
        assertEquals(Arrays.asList("gt", "lt"), level.operators);
        // The trigger's operators survive in order, while its argument list is empty.
        assertEquals(0, level.args.size());
        // Looking up capabilities by the stored spelling of the name finds both that the device
        // declared.
        assertEquals(2, DeviceTable.getInstance().getDeviceCapabilities(app, "Smart Lock").size());
    }

    /**
     * Collects parameter names in list order so the assertion checks order as well as content.
     */
    private static List<String> names(List<EventDefinition.EventParam> params) {
        List<String> result = new ArrayList<>();
        for (EventDefinition.EventParam param : params) {
            result.add(param.mName);
        }
        return result;
    }
}
