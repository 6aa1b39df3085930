/*
 * Persists devices together with their actions, events and triggers, each with arguments and
 * argument constraints, across the devices, deice_actions, device_events, device_triggers, args
 * and constraints tables, and rebuilds Device objects from them. saveDevice writes the device row
 * first, then walks each child list, using the row ids returned by insert as owner keys for the
 * level below. Reads run the other way: readDevice loads the device row, queries each child table
 * by device_id, and each child row's encoded id selects its args, whose ids select constraints.
 * clearTable empties the child tables after the base clear.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvivel.android.object.ActionArgument;
import com.lorvivel.android.object.ArgConstraint;
import com.lorvivel.android.object.DeviceAction;
import com.lorvivel.android.object.DeviceEvent;
import com.lorvivel.android.object.DeviceLabel;
import com.lorvivel.android.object.DeviceTrigger;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceTable extends BaseTableHandler {

    private static DeviceTable instance = null;

    public static DeviceTable getInstance() {
        if (instance == null) {
            instance = new DeviceTable();
        }
        return instance;
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

    /**
     * Only the devices insert and each constraints insert run between beginTx and commitTx. The
     * action, event, trigger and args inserts go straight to the database outside those calls.
     */
    public void saveDevice(Context context, Device device) {
        SQLiteDatabase database = DatabaseManager.getInstance(context).getDatabase();

        beginTx(context);
        database.insert(getTableName(), null, buildDeviceValues(device));
        commitTx(context);

        // device.actions, events and triggers, and each argument's args and constraints lists, are
        // iterated with no null check, so each must be non-null, even when empty.
        for (DeviceAction action : device.actions) {
            ContentValues values = buildActionValues(action, device.getId());
            // insert returns the new row id, or -1 on failure. Cast to int, it becomes
            // arg_owner_id for this action's arguments, as id * 3.
            int owner = (int) database.insert("deice_actions", null, values);

            for (ActionArgument argument : action.args) {
                // For example, an action stored with row id 5 gives its arguments arg_owner_id 15,
                // which readAction recomputes from the same id.
                values = buildArgValues(argument, owner * 3);
                // The args row id returned here is written as arg_id on each of that argument's
                // constraints, with no multiplier.
                int argOwner = (int) database.insert("args", null, values);
                for (ArgConstraint constraint : argument.constraints) {
                    beginTx(context);
                    values = buildConstraintValues(constraint, argOwner);
                    database.insert("constraints", null, values);
                    commitTx(context);
                }
            }
        }

        for (DeviceEvent event : device.events) {
            ContentValues values = buildEventValues(event, device.getId());
            // An event with row id 5 gives its arguments owner 16, the value readEvent recomputes
            // as id * 3 + 1.
            int owner = (int) database.insert("device_events", null, values);

            // arg_owner_id holds a row id from deice_actions, device_events or device_triggers,
            // as id * 3, id * 3 + 1 and id * 3 + 2, so owners from the three tables never match.
            for (ActionArgument argument : event.args) {
                values = buildArgValues(argument, owner * 3 + 1);
                int argOwner = (int) database.insert("args", null, values);
                for (ArgConstraint constraint : argument.constraints) {
                    beginTx(context);
                    values = buildConstraintValues(constraint, argOwner);
                    database.insert("constraints", null, values);
                    commitTx(context);
                }
            }
        }

        for (DeviceTrigger trigger : device.triggers) {
            ContentValues values = buildTriggerValues(trigger, device.getId());
            // A trigger with row id 4 gives its arguments owner 14, matching readTrigger's id * 3
            // + 2.
            int owner = (int) database.insert("device_triggers", null, values);

            for (ActionArgument argument : trigger.args) {
                values = buildArgValues(argument, owner * 3 + 2);
                int argOwner = (int) database.insert("args", null, values);

                for (ArgConstraint constraint : argument.constraints) {
                    beginTx(context);
                    values = buildConstraintValues(constraint, argOwner);
                    database.insert("constraints", null, values);
                    commitTx(context);
                }
            }
        }
    }

    /**
     * Events and triggers both use the tech_name and human_name columns, while actions use action
     * and human instead.
     */
    private ContentValues buildEventValues(DeviceEvent event, int deviceId) {
        ContentValues values = new ContentValues();

        values.put("device_id", deviceId);
        values.put("tech_name", event.techName);
        values.put("human_name", event.humanName);

        return values;
    }

    private ContentValues buildConstraintValues(ArgConstraint constraint, int argOwner) {
        ContentValues values = new ContentValues();

        values.put("arg_id", argOwner);
        values.put("operator", constraint.operator);
        values.put("first_value", constraint.firstValue);
        values.put("second_value", constraint.secondValue);

        return values;
    }

    private ContentValues buildArgValues(ActionArgument argument, int actionOwner) {
        ContentValues values = new ContentValues();

        values.put("arg_owner_id", actionOwner);
        values.put("arg", argument.arg);
        values.put("type", argument.type);

        return values;
    }

    private ContentValues buildActionValues(DeviceAction action, int deviceId) {
        ContentValues values = new ContentValues();

        values.put("device_id", deviceId);
        values.put("action", action.action);
        values.put("human", action.human);

        return values;
    }

    private ContentValues buildTriggerValues(DeviceTrigger trigger, int deviceId) {
        ContentValues values = new ContentValues();

        values.put("device_id", deviceId);
        values.put("tech_name", trigger.techName);
        values.put("human_name", trigger.humanName);
        // operators is stored as the text of the list's toString, which parseOperators splits back
        // into a list.
        values.put("operators", trigger.operators.toString());

        return values;
    }

    /**
     * Capabilities and labels are each stored as JSON array text built from every item's toJson,
     * which readDevice parses back. The device's id goes into device_id, the column every child
     * table uses to point back to it.
     */
    private ContentValues buildDeviceValues(Device device) {
        ContentValues values = new ContentValues();

        values.put("device_id", device.getId());
        values.put("name", device.getName());
        values.put("vendor", device.getVendor());
        values.put("type", device.getType());
        values.put("image", device.getImage());

        JSONArray capabilities = new JSONArray();
        for (int i = 0; i < device.getCapabilities().size(); i++) {
            capabilities.put(device.getCapabilities().get(i).toJson());
        }
        values.put("capabilities", capabilities.toString());

        JSONArray labels = new JSONArray();
        for (int i = 0; i < device.getLabels().size(); i++) {
            labels.put(device.getLabels().get(i).toJson());
        }
        values.put("labels", labels.toString());

        return values;
    }

    /**
     * Each stored capability is used only for its name, and the Capability placed on the device is
     * the one CapabilityTable returns for that name.
     */
    private Device readDevice(Context context, Cursor cursor) {
        ArrayList<Capability> capabilities = new ArrayList<>();
        try {
            JSONArray capabilitiesJson = new JSONArray(cursor.getString(cursor.getColumnIndex("capabilities")));
            for (int i = 0; i < capabilitiesJson.length(); i++) {
                Capability capability = Capability.fromJson(capabilitiesJson.getJSONObject(i));
                capabilities.add(CapabilityTable.getInstance().getCapabilityByName(context, capability.getName()));
            }
        } catch (JSONException e) {
            // Text that is not a valid JSON array, or a bad item, stops that loop; the device is
            // still built with the items added before the failure.
            e.printStackTrace();
        }

        ArrayList<DeviceLabel> labels = new ArrayList<>();
        try {
            JSONArray labelsJson = new JSONArray(cursor.getString(cursor.getColumnIndex("labels")));
            for (int i = 0; i < labelsJson.length(); i++) {
                labels.add(DeviceLabel.fromJson(labelsJson.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Device device = new Device(cursor.getInt(cursor.getColumnIndex("device_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("vendor")),
                cursor.getString(cursor.getColumnIndex("image")),
                capabilities,
                labels);

        // These child reads run more queries while the caller's cursor over devices is still open.
        device.actions = readActions(context, device);
        device.events = readEvents(context, device);
        device.triggers = readTriggers(context, device);

        return device;
    }

    private ArrayList<DeviceTrigger> readTriggers(Context context, Device device) {
        ArrayList<DeviceTrigger> triggers = new ArrayList<>();

        // The id is compared as quoted text; for example, id 7 gives device_id = '7'.
        String where = "device_id = '" + device.getId() + "'";
        Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query("device_triggers", null, where, null, null, null, null);
        // A new cursor starts before the first row, so moveToNext reads every row and the loop
        // ends at once on an empty result.
        while (cursor.moveToNext()) {
            triggers.add(readTrigger(context, cursor));
        }
        cursor.close();

        return triggers;
    }

    private DeviceTrigger readTrigger(Context context, Cursor cursor) {
        DeviceTrigger trigger = new DeviceTrigger();

        trigger.humanName = cursor.getString(cursor.getColumnIndex("human_name"));
        trigger.techName = cursor.getString(cursor.getColumnIndex("tech_name"));
        trigger.operators = parseOperators(cursor.getString(cursor.getColumnIndex("operators")));

        // The row's own id is encoded as id * 3 + 2, the same owner value saveDevice gave this
        // trigger's arguments.
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        trigger.args = readArguments(context, id * 3 + 2);

        return trigger;
    }

    // Operators are stored as a list's toString(), e.g. "[a, b]"
    private ArrayList<String> parseOperators(String json) {
        ArrayList<String> operators = new ArrayList<>();
        // Drops the first and last characters, then splits on commas. For example, "[a, b]" gives
        // a and b. "[]" gives an empty list, and text shorter than two characters throws.
        String[] split = json.length() == 2 ? new String[0] : json.substring(1, json.length() - 1).split(",");
        for (String operator : split) {
            operators.add(operator.trim());
        }
        return operators;
    }

    private ArrayList<DeviceEvent> readEvents(Context context, Device device) {
        ArrayList<DeviceEvent> events = new ArrayList<>();

        String where = "device_id = '" + device.getId() + "'";
        Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query("device_events", null, where, null, null, null, null);
        while (cursor.moveToNext()) {
            events.add(readEvent(context, cursor));
        }
        cursor.close();

        return events;
    }

    private DeviceEvent readEvent(Context context, Cursor cursor) {
        DeviceEvent event = new DeviceEvent();
        event.humanName = cursor.getString(cursor.getColumnIndex("human_name"));
        event.techName = cursor.getString(cursor.getColumnIndex("tech_name"));

        // Encoded as id * 3 + 1 to select this event's arguments, matching saveDevice.
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        event.args = readArguments(context, id * 3 + 1);

        return event;
    }

    private ArrayList<DeviceAction> readActions(Context context, Device device) {
        ArrayList<DeviceAction> actions = new ArrayList<>();

        String where = "device_id = '" + device.getId() + "'";
        Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query("deice_actions", null, where, null, null, null, null);
        while (cursor.moveToNext()) {
            actions.add(readAction(context, cursor));
        }
        cursor.close();

        return actions;
    }

    private DeviceAction readAction(Context context, Cursor cursor) {
        DeviceAction action = new DeviceAction();
        action.action = cursor.getString(cursor.getColumnIndex("action"));
        action.human = cursor.getString(cursor.getColumnIndex("human"));

        // Encoded as id * 3 to select this action's arguments, matching saveDevice.
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        action.args = readArguments(context, id * 3);

        return action;
    }

    /**
     * ownerId is already encoded, so callers pass id * 3, id * 3 + 1 or id * 3 + 2 for actions,
     * events and triggers.
     */
    private ArrayList<ActionArgument> readArguments(Context context, int ownerId) {
        ArrayList<ActionArgument> arguments = new ArrayList<>();

        String where = "arg_owner_id = '" + ownerId + "'";
        Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query("args", null, where, null, null, null, null);

        while (cursor.moveToNext()) {
            arguments.add(readArgument(context, cursor));
        }
        cursor.close();

        return arguments;
    }

    private ActionArgument readArgument(Context context, Cursor cursor) {
        ActionArgument argument = new ActionArgument();
        argument.arg = cursor.getString(cursor.getColumnIndex("arg"));
        argument.type = cursor.getString(cursor.getColumnIndex("type"));

        // The args row id is the arg_id of its constraints. getColumnIndex returns -1 when the
        // result has no id column. In that case the argument gets an empty constraint list.
        int argId = cursor.getColumnIndex("id");
        if (argId != -1) {
            int id = cursor.getInt(argId);
            argument.constraints = readConstraints(context, argument, id);
        } else {
            argument.constraints = new ArrayList<>();
        }
        return argument;
    }

    /**
     * argument is not read here; only constraintOwner, the args row id, selects rows.
     */
    private ArrayList<ArgConstraint> readConstraints(Context context, ActionArgument argument, int constraintOwner) {
        ArrayList<ArgConstraint> constraints = new ArrayList<>();

        String where = "arg_id = '" + constraintOwner + "'";
        // This query runs between its own beginTx and commitTx, inside the pair that getAllDevices
        // or getDeviceByName opens around the whole read.
        beginTx(context);
        Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query("constraints", null, where, null, null, null, null);
        while (cursor.moveToNext()) {
            constraints.add(readConstraint(cursor));
        }
        cursor.close();
        commitTx(context);
        return constraints;
    }

    private ArgConstraint readConstraint(Cursor cursor) {
        ArgConstraint constraint = new ArgConstraint();
        constraint.operator = cursor.getString(cursor.getColumnIndex("operator"));
        constraint.firstValue = cursor.getString(cursor.getColumnIndex("first_value"));
        constraint.secondValue = cursor.getString(cursor.getColumnIndex("second_value"));
        return constraint;
    }

    /**
     * Rebuilds every devices row in full, so one call makes child queries for each device, each
     * child row and each argument. With no devices, it returns an empty list.
     */
    public ArrayList<Device> getAllDevices(Context context) {
        beginTx(context);
        SQLiteDatabase database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = database.query(getTableName(), null, null, null, null, null, null);

        ArrayList<Device> devices = new ArrayList<>();

        while (cursor.moveToNext()) {
            devices.add(readDevice(context, cursor));
        }

        if (cursor != null) {
            cursor.close();
        }

        commitTx(context);

        return devices;
    }

    /**
     * Returns the first matching device, compared without regard to case, or null when no row
     * matches.
     */
    public Device getDeviceByName(Context context, String deviceName) {
        // Doubling each single quote keeps the name inside the quoted SQL literal; for example,
        // it's becomes it''s.
        if (!TextUtils.isEmpty(deviceName) && deviceName.contains("\'"))
        {
            deviceName = deviceName.replace("\'", "\'\'");
        }

        // COLLATE NOCASE makes SQLite compare ASCII letters regardless of case.
        String where = "name = '" + deviceName + "' COLLATE NOCASE";

        beginTx(context);
        SQLiteDatabase database = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = database.query(getTableName(), null, where, null, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Success is marked only when a row is found. With no match, the finally block
                // calls endTx without it, and the finally also closes the cursor if readDevice
                // throws.
                markTxSuccessful(context);
                return readDevice(context, cursor);
            }
        } finally {
            cursor.close();
            endTx(context);
        }
        return null;
    }

    /**
     * Returns an empty list for an empty or null name or an unknown device; otherwise it returns
     * the capability list of the device that getDeviceByName rebuilds.
     */
    public ArrayList<Capability> getDeviceCapabilities(Context context, String deviceName) {
        ArrayList<Capability> capabilities = new ArrayList<>();
        if (!TextUtils.isEmpty(deviceName)) {
            Device device = getDeviceByName(context, deviceName);
            if (device != null) {
                capabilities = device.getCapabilities();
            }
        }

        return capabilities;
    }


    @Override
    protected String getTableName() {
        return "devices";
    }


    @Override
    public void clearTable(Context context) {
        // super clears devices, and the five child tables are then emptied between one beginTx and
        // commitTx pair, so no child rows are left pointing at removed devices.
        super.clearTable(context);

        beginTx(context);
        DatabaseManager.getInstance(context).getDatabase().delete("deice_actions", null, null);
        DatabaseManager.getInstance(context).getDatabase().delete("device_triggers", null, null);
        DatabaseManager.getInstance(context).getDatabase().delete("device_events", null, null);
        DatabaseManager.getInstance(context).getDatabase().delete("args", null, null);
        DatabaseManager.getInstance(context).getDatabase().delete("constraints", null, null);
        commitTx(context);
    }
}
