/*
 * Models a device type the server describes and builds it from JSON in one pass. fromJson first
 * reads the capabilities and labels into lists handed to the constructor, then appends actions,
 * events and triggers to the public lists the instance starts with. Arguments of all three have
 * the same shape and are read by readArgs, which also reads each argument's constraints. Absent
 * arrays leave their lists empty, while a missing required key throws JSONException and no device
 * is returned.
 */
package com.lorvivel.resources.device;

import com.lorvivel.android.object.ActionArgument;
import com.lorvivel.android.object.ArgConstraint;
import com.lorvivel.android.object.DeviceAction;
import com.lorvivel.android.object.DeviceEvent;
import com.lorvivel.android.object.DeviceLabel;
import com.lorvivel.android.object.DeviceTrigger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of device the server knows (e.g. a smart lock), with its capabilities, labels, and the
 * actions, events and triggers it offers.
 */
public class Device {
    private int id;
    private String name;
    private String type;
    private String vendor;
    private String image;
    /**
     * The constructor keeps the lists it is given, not copies, and the getters return them as they
     * are.
     */
    private ArrayList<Capability> capabilities;
    private ArrayList<DeviceLabel> labels;
    /**
     * Public and created empty so fromJson can fill them after construction; any caller may add to
     * them as well.
     */
    public ArrayList<DeviceAction> actions = new ArrayList<>();
    public ArrayList<DeviceEvent> events = new ArrayList<>();
    public ArrayList<DeviceTrigger> triggers = new ArrayList<>();

    public Device(int id, String name, String type, String vendor, String image, ArrayList<Capability> capabilities, ArrayList<DeviceLabel> labels) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.vendor = vendor;
        this.image = image;
        this.capabilities = capabilities;
        this.labels = labels;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getVendor() {
        return vendor;
    }

    public String getImage() {
        return image;
    }

    public ArrayList<Capability> getCapabilities() {
        return capabilities;
    }

    /**
     * Exposes the same list typed as List, so callers can still change it.
     */
    public List<DeviceLabel> getLabels() {
        return labels;
    }

    /**
     * Reads the server's form: "id", "name", "type", "vendor", "image", "capabilities" and "labels"
     * arrays, and "actions" {action, human, args}, "events" and "triggers" {techName, humanName,
     * args; triggers also "operators"}, where each arg is {arg, type, constraints: [{operator,
     * firstValue, secondValue}]}.
     */
    public static Device fromJson(JSONObject json) throws JSONException {
        ArrayList<Capability> capabilities = new ArrayList<>();
        JSONArray array = json.optJSONArray("capabilities");
        // The loop condition checks for null on every pass, so an absent array ends the loop
        // before any element is read.
        for (int i = 0; array != null && i < array.length(); i++) {
            capabilities.add(Capability.fromJson(array.getJSONObject(i)));
        }
        ArrayList<DeviceLabel> labels = new ArrayList<>();
        array = json.optJSONArray("labels");
        for (int i = 0; array != null && i < array.length(); i++) {
            labels.add(DeviceLabel.fromJson(array.getJSONObject(i)));
        }
        // id and name are required: getInt and getString throw when they are missing, while type,
        // vendor and image fall back to null.
        Device device = new Device(json.getInt("id"), json.getString("name"), json.optString("type", null),
                json.optString("vendor", null), json.optString("image", null), capabilities, labels);

        array = json.optJSONArray("actions");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            DeviceAction action = new DeviceAction();
            // action is required for each entry; human may be missing and becomes null.
            action.action = item.getString("action");
            action.human = item.optString("human", null);
            action.args = readArgs(item);
            device.actions.add(action);
        }
        array = json.optJSONArray("events");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            DeviceEvent event = new DeviceEvent();
            // Events use techName and humanName rather than action and human, and techName is
            // required.
            event.techName = item.getString("techName");
            event.humanName = item.optString("humanName", null);
            event.args = readArgs(item);
            device.events.add(event);
        }
        array = json.optJSONArray("triggers");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            DeviceTrigger trigger = new DeviceTrigger();
            trigger.techName = item.getString("techName");
            trigger.humanName = item.optString("humanName", null);
            // Only triggers carry operators, read as plain strings in order, e.g. ["eq","gt"]
            // appends "eq" then "gt".
            JSONArray operators = item.optJSONArray("operators");
            for (int j = 0; operators != null && j < operators.length(); j++) {
                trigger.operators.add(operators.getString(j));
            }
            trigger.args = readArgs(item);
            device.triggers.add(trigger);
        }
        return device;
    }

    /**
     * Reads the owner's args array in order; each arg needs "arg" and may have type and
     * constraints. For example
     * {"arg":"level","constraints":[{"operator":"between","firstValue":"1","secondValue":"5"}]}
     * gives one argument with a null type and one constraint holding between, 1 and 5. An owner
     * with no args yields an empty list, never null.
     */
    private static ArrayList<ActionArgument> readArgs(JSONObject owner) throws JSONException {
        ArrayList<ActionArgument> args = new ArrayList<>();
        JSONArray array = owner.optJSONArray("args");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            ActionArgument argument = new ActionArgument();
            argument.arg = item.getString("arg");
            argument.type = item.optString("type", null);
            JSONArray constraints = item.optJSONArray("constraints");
            for (int j = 0; constraints != null && j < constraints.length(); j++) {
                JSONObject constraintJson = constraints.getJSONObject(j);
                ArgConstraint constraint = new ArgConstraint();
                // operator is required; when secondValue is absent, as in
                // {"operator":"eq","firstValue":"3"}, it is null.
                constraint.operator = constraintJson.getString("operator");
                constraint.firstValue = constraintJson.optString("firstValue", null);
                constraint.secondValue = constraintJson.optString("secondValue", null);
                argument.constraints.add(constraint);
            }
            args.add(argument);
        }
        return args;
    }
}
