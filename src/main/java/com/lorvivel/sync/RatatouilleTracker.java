/*
 * Feeds Android sensor and network readings into a Ratatouille engine and turns the events it
 * reports into stored, posted and broadcast events. The constructor builds the engine from three
 * inputs: the callback object, a config read from the asset rat_config.json, and the latest
 * persisted engine state. The update methods turn platform objects into channel data, mostly with
 * timestamps in seconds. When the engine reports an event, the callback builds a ClientEventRecord
 * from its definition, subscribers, node and metadata, then hands it to reportEvent. From there
 * onEventReceived stores it, posts it, adds any matching child events and broadcasts each one,
 * while release shuts the engine down and clears the singleton.
 */
package com.lorvivel.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.AuthorizedAppTable;
import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.android.database.EventSubscriberTable;
import com.lorvivel.android.database.EventsCollectionLogTable;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.android.database.RatatouileEventsTable;
import com.lorvivel.android.database.RatatouileLoggingTable;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.android.object.ClientEventRecord;
import com.lorvivel.android.object.CollectionEvent;
import com.lorvivel.android.object.DeviceLabel;
import com.lorvivel.android.object.LocationImpl;
import com.lorvivel.android.object.LorvivelObject;
import com.lorvivel.android.object.WrappedActionEventResponse;
import com.lorvivel.android.service.location.LocationUpdatesIntentService;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.ratatouille.Node;
import com.lorvivel.ratatouille.Ratatouille;
import com.lorvivel.ratatouille.RatatouilleClientCallback;
import com.lorvivel.ratatouille.RatatouilleConfig;
import com.lorvivel.ratatouille.RatatouilleEvent;
import com.lorvivel.ratatouille.RatatouillePersistence;
import com.lorvivel.ratatouille.RatatouilleResult;
import com.lorvivel.ratatouille.channels.ActivityRecognitionChannelData;
import com.lorvivel.ratatouille.channels.ActivityRecognitionData;
import com.lorvivel.ratatouille.channels.BluetoothChannelData;
import com.lorvivel.ratatouille.channels.ChargerChannelData;
import com.lorvivel.ratatouille.channels.LocationChannelData;
import com.lorvivel.ratatouille.channels.MobileStepsChannelData;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;
import com.lorvivel.ratatouille.channels.RouterChannelData;
import com.lorvivel.ratatouille.channels.VisibleAccessPointsChannelData;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RatatouilleTracker {

    /**
     * The single tracker holds on to the context given to its first getInstance call until release
     * clears it.
     */
    @SuppressLint("StaticFieldLeak")
    private static RatatouilleTracker instance;

    private Context context;
    private EventLogger logger;

    private Ratatouille ratatouille;

    private RatatouilleTracker(Context context) {
        this.context = context;
        logger = EventLogger.getInstance(context);

        // The callback field is an instance initializer, so it is already assigned when the
        // constructor body passes it here; a missing or unreadable config asset passes null.
        ratatouille = new Ratatouille(callback,
                loadConfig(context),
                getPersistence(context));

        logger.log("Info", "Tracker created [" + Thread.currentThread().getId() + "]");
    }

    /**
     * Reads back the most recent state written by the callback's persist(), so a new engine
     * resumes from the last saved state.
     */
    private RatatouillePersistence getPersistence(Context context) {
        return RatatouileLoggingTable.getInstance()
                .getLatest(context);
    }

    private RatatouilleConfig loadConfig(Context context) {
        JSONObject jsonObject = readAssetJson(context, "rat_config.json");
        return jsonObject != null ? new RatatouilleConfig(jsonObject) : null;
    }

    /**
     * Lines are joined without line breaks, which JSON parsing does not need; any read or parse
     * error is printed and yields null, and the reader is closed in every case.
     */
    private JSONObject readAssetJson(Context context, String assetName){
        JSONObject returnObj = null;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)));
            StringBuilder stringBuffer = new StringBuilder();

            String str;
            while ((str = bufferedReader.readLine()) != null) {
                stringBuffer.append(str);
            }
            returnObj = new JSONObject(stringBuffer.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnObj;
    }

    /**
     * The list must be non-null because its size is read first; each element becomes one
     * ActivityRecognitionData in the same order.
     */
    public void updateActivityChannelData(ArrayList<RecognizedActivity> activity) {
        logRatatouille("updateActivityChannelData() called with: activity = [" + activity.size() + " activities]");
        ArrayList<ActivityRecognitionData> activityRecognitionDataItems = new ArrayList<>();
        for (int i = 0; i < activity.size(); i++){
            activityRecognitionDataItems.add(toActivityRecognitionData(activity.get(i)));
        }

        ratatouille.updateChannelData(RatatouilleChannelName.ActivityRecognition,
                new ActivityRecognitionChannelData(activityRecognitionDataItems),
                null);
    }

    /**
     * Sub-activities take the parent's timestamp and carry no nested list; a null or empty
     * sub-activity list gives null rather than an empty list.
     */
    private ActivityRecognitionData toActivityRecognitionData(RecognizedActivity activity) {
        ArrayList<ActivityRecognitionData> subActivities = null;
        if (activity.getSubActivities() != null && activity.getSubActivities().size() > 0) {
            subActivities = new ArrayList<>();
            for (RecognizedActivity subActivity : activity.getSubActivities()) {
                subActivities.add(new ActivityRecognitionData(subActivity.getActivityName(), subActivity.getConfidence(), activity.getTimestamp(), null));
            }
        }

        return new ActivityRecognitionData(activity.getActivityName(), activity.getConfidence(), activity.getTimestamp(), subActivities);
    }

    public void updateLocationChannelData(Location location) {
        logRatatouille("updateLocationChannelData() called with: location = [" + location + "]");
        // The log records both the wall-clock time and the fix time in milliseconds, so the delay
        // between them can be read from the log.
        long timeNow = Calendar.getInstance().getTimeInMillis();
        EventLogger.getInstance(context).log("Location", "Tracker:updateLocationChannelData(): at "
                + timeNow
                + " with location timestamp original in millis: "
                + location.getTime()
                + " location time in seconds: "
                + location.getTime()/1000);
        // The fix time is cut down to whole seconds by integer division, for example 12345 ms
        // becomes 12 s.
        ratatouille.updateChannelData(RatatouilleChannelName.Location,
                new LocationChannelData(location.getLatitude(), location.getLongitude(), location.getAccuracy(), (location.getTime() / 1000)), // Android's Location time is in millis, converted here to seconds
                null);
    }

    public void updateChargerChannelData(boolean charging) {
        logRatatouille("updateChargerChannelData() called with: charging = [" + charging + "]");
        ratatouille.updateChannelData(RatatouilleChannelName.Charger, new ChargerChannelData(charging, 0,0), null);
    }

    public void updateVisibleAccessPointsChannelData(List<ScanResult> scanResult) {
        logRatatouille("updateVisibleAccessPointsChannelData() called with: scanResults = [" + scanResult + "]");

        // One time in seconds is shared by every router in this scan; the container at the end
        // reads the clock again, so the two can differ.
        long ts = System.currentTimeMillis()/1000;
        ArrayList<RouterChannelData> routerChannelDataItems = new ArrayList<>();
        // A null scan list still sends an empty visible-access-points update.
        if(scanResult != null) {
            String connectedBssid = NetworkUtils.getWifiBssid(context);
            for (ScanResult scanResultItem : scanResult) {
                String bssid = NetworkUtils.stripQuotes(scanResultItem.BSSID);
                String ssid = NetworkUtils.stripQuotes(scanResultItem.SSID);
                boolean isConnected = true;
                // An access point counts as connected only when both BSSIDs are non-null and equal
                // after quote stripping.
                if(bssid == null || connectedBssid == null || !bssid.equals(connectedBssid)) {
                    isConnected = false;
                }
                RouterChannelData routerChannelData = new RouterChannelData(bssid, ssid, isConnected, scanResultItem.level, ts);
                logRatatouille("updateVisibleAccessPointsChannelData() routerChannelData [" + routerChannelData.toJson() + "]");
                routerChannelDataItems.add(routerChannelData);
            }
        }

        VisibleAccessPointsChannelData visibleAccessPointsChannelData = new VisibleAccessPointsChannelData(routerChannelDataItems,  System.currentTimeMillis()/1000);
        ratatouille.updateChannelData(RatatouilleChannelName.VisibleAccessPoints, visibleAccessPointsChannelData, null);
    }

    /**
     * The WifiInfo must be non-null; its connected flag is worked out against the current BSSID
     * rather than assumed.
     */
    public void updateRouterChannelData(WifiInfo wifiInfo) {
        String connectedBssid = NetworkUtils.getWifiBssid(context);
        String bssid = NetworkUtils.stripQuotes(wifiInfo.getBSSID());
        String ssid = NetworkUtils.stripQuotes(wifiInfo.getSSID());

        boolean isConnected = true;
        if(bssid == null || connectedBssid == null || !bssid.equals(connectedBssid)) {
            isConnected = false;
        }

        RouterChannelData routerChannelData = new RouterChannelData(bssid, ssid, isConnected, wifiInfo.getRssi(),System.currentTimeMillis()/1000);

        EventLogger.getInstance(context).log("Info", "updateRouterChannelData : " + routerChannelData.toJson());
        ratatouille.updateChannelData(RatatouilleChannelName.Router,routerChannelData,null);
    }

    /**
     * Both step-window bounds go from milliseconds to whole seconds, for example 90500 becomes 90,
     * and the current time is added in seconds.
     */
    public void updateMobileStepsChannelData(long startTimestampMillis, long endTimestampMillis, int steps ){
        MobileStepsChannelData mobileStepsChannelData =
                new MobileStepsChannelData(startTimestampMillis/1000,endTimestampMillis/1000,steps,System.currentTimeMillis()/1000);
        ratatouille.updateChannelData(RatatouilleChannelName.MobileSteps, mobileStepsChannelData, null);
    }

    public void updateBluetoothChannelData(boolean isConnected, long timestamp, String deviceName) {
        // The timestamp is passed on unchanged, with no unit conversion.
        BluetoothChannelData bluetoothChannelData = new BluetoothChannelData(isConnected, timestamp, deviceName);
        ratatouille.updateChannelData(RatatouilleChannelName.Bluetooth, bluetoothChannelData, null);
    }

    private void logRatatouille(String log) {
        EventLogger.getInstance(context).log("Ratatouille", log);
    }

    // State logging is a no-op.
    private void logState(String title, String json) {
    }

    /**
     * Engine callbacks; several of them reach the database and platform through the tracker's
     * context.
     */
    private final RatatouilleClientCallback callback = new RatatouilleClientCallback() {
        @Override
        public void logMessage(String log) {
            logRatatouille("log [" + log + "]");
        }

        @Override
        public void notifyStateChanged(RatatouilleResult ratatouilleResult) {
            logRatatouille("notifyStateChanged() called with: ratatouilleResult = [" + ratatouilleResult + "]");
            logState("CPP Ratatouille State", ratatouilleResult.toString());
        }

        @Override
        public void requestChannels(String[] channels) {
            logRatatouille("requestChannels() called with: channels = [" + Arrays.toString(channels) + "]");
            if(channels != null) {
                for (String channelName : channels) {
                    if (channelName.equals(RatatouilleChannelName.Router.name())) {
                        // router channel requests trigger no action
                    }
                }
            }
        }

        @Override
        public void notifyEvent(RatatouilleEvent ratatouilleEvent) {
            logRatatouille("notifyEvent() called with: ratatouilleEvent = [" + ratatouilleEvent + "]");

            // Event codes with no stored definition are only logged and dropped, so nothing after
            // this point runs for them.
            EventDefinition eventDefinition = EventDefinitionTable.getInstance().getByEventId(context, ratatouilleEvent.getEventCode());
            if(eventDefinition == null) {
                logRatatouille("notifyEvent() no EventDefinitionFound for " + ratatouilleEvent.getEventCode());
            } else {
                ClientEventRecord eventRecord = new ClientEventRecord();
                // The apps subscribed to the event are the ones it is broadcast to.
                eventRecord.getClientIds().addAll(EventSubscriberTable.getInstance().getSubscribedApps(context, eventDefinition.mName));
                eventRecord.setConfidence(ratatouilleEvent.getConfidence());
                eventRecord.setEventCode(ratatouilleEvent.getEventCode());
                eventRecord.setName(ratatouilleEvent.getName());
                eventRecord.setTimestamp(ratatouilleEvent.getTimestamp());
                // The node id is set only when the metadata names a node found among the cached
                // nodes.
                Node node = findNodeInMetadata(ratatouilleEvent.getMetadata());
                if (node != null) {
                    eventRecord.setNodeId(node.getNodeId());
                }

                // Builds a summary such as "Name {k: v}"; when a node was found, every key shows
                // that node's label, name and id instead of its own value, for example "Name
                // {nodeId: Kitchen [Lamp] nodeId: n1}".
                String msg = eventDefinition.getName();
                if (ratatouilleEvent.getMetadata() != null) {
                    Map<String, Object> metaData = new HashMap<>();
                    msg += " {";
                    int i = 0;
                    for (Map.Entry<String, Object> entry : ratatouilleEvent.getMetadata().entrySet()) {
                        metaData.put(entry.getKey(), entry.getValue());
                        if(i > 0) msg += ", ";
                        msg += entry.getKey() + ": ";

                        if (node != null && node.getNodeId() != null) {
                            if (node.getLabel() != null) msg += node.getLabel();
                            if (node.getName() != null) msg += " [" + node.getName() + "]";
                            msg += " nodeId: " + node.getNodeId();
                        } else {
                            msg += entry.getValue();
                        }
                        i++;
                    }
                    msg += "}";

                    // Second pass over the metadata: the strings "true" and "false" become
                    // Booleans and other values stay as they are, so "false" is stored as false.
                    for (Map.Entry<String, Object> entry : ratatouilleEvent.getMetadata().entrySet()) {
                        if ("true".equals(entry.getValue())) {
                            metaData.put(entry.getKey(), true);
                        } else if ("false".equals(entry.getValue())) {
                            metaData.put(entry.getKey(), false);
                        } else {
                            metaData.put(entry.getKey(), entry.getValue());
                        }
                    }
                    eventRecord.setMetadata(metaData);
                }
                logState("CPP Ratatouille Event", msg);
                reportEvent(eventRecord, false);
            }
        }

        @Nullable
        private Node findNodeInMetadata(Map<String, Object> metadata) {
            if (metadata != null) {
                for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                    if (entry.getKey().equals("nodeId")) {
                        String nodeId = entry.getValue().toString();
                        Node node = findNodeById(nodeId);
                        if (node != null) {
                            return node;
                        }
                    } else if (entry.getKey().equals("to") || entry.getKey().equals("from")) {
                        JSONObject pionNode = (JSONObject) entry.getValue();
                        String nodeId = pionNode.optString("nodeId", null);
                        if (nodeId != null) {
                            Node node = findNodeById(nodeId);
                            if (node != null) {
                                return node;
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Nullable
        private Node findNodeById(String nodeId) {
            // Each lookup rebuilds the whole node array from the cache through getNodes.
            Node[] nodes = getNodes();
            if (nodes != null) {
                for (Node node : nodes) {
                    if (node.getNodeId().equals(nodeId)) {
                        return node;
                    }
                }
            }
            return null;
        }

        @Override
        public Node[] getNodes() {
            logRatatouille("getNodes() called");
            List<LorvivelObject> nodes = NodeTable
                    .getInstance(context)
                    .getCachedNodes();
            Node[] ratNodes = null;
            if (nodes != null && nodes.size() != 0) {
                ratNodes = new Node[nodes.size()];
                int i = 0;
                for (LorvivelObject node : nodes) {
                    Node ratNode = new Node();
                    ratNode.setName(node.getName());
                    ratNode.setDeviceName(node.getDeviceName());
                    ratNode.setNodeType(node.getNodeType());
                    ratNode.setMacAddress(node.getMacAddress());
                    ratNode.setIpAddress(node.getIpAddress());
                    // events name a node by its lorvivel id (WrappedActionEventResponse, NodeTable look it up so)
                    ratNode.setNodeId(node.getLorvivelId());
                    ratNode.setLabel(node.getLabel());
                    ratNode.setLongitude(node.getLongitude());
                    ratNode.setLatitude(node.getLatitude());
                    ratNodes[i] = ratNode;
                    i++;
                }
            }
            return ratNodes;
        }

        @Override
        public void persist(RatatouillePersistence ratatouillePersistence) {
            logRatatouille("persist() called with: ratatouillePersistence = [" + ratatouillePersistence.toJson() + "]");
            // Saved rows are what getPersistence reads back when a tracker is next constructed.
            RatatouileLoggingTable.getInstance().addLog(context, ratatouillePersistence);
        }

        @Override
        public void requestGetExactLocation() {
            LocationImpl location = LocationUpdatesIntentService.getStoredLocation(context);
            // With no stored location, a high-accuracy fix is requested straight away.
            if (location != null) {
                EventLogger.getInstance(context).log("Location", "Tracker:requestGetExactLocation(): at "
                        + Calendar.getInstance().getTimeInMillis()
                        + " with LocationImpl.getTimestamp(): "
                        + location.getTimestamp()
                        + " LocationImpl.mTimestamp: "
                        + location.timestamp
                );
                // a stored location younger than one minute is used directly
                if ((System.currentTimeMillis() - location.getTimestamp()) < DateUtils.MINUTE_IN_MILLIS) {
                    // A fix taken 40 s ago is fed in directly, while one from 90 s ago leads to a
                    // fresh high-accuracy request instead.
                    RatatouilleTracker.getInstance(context).updateLocationChannelData(location.getLocation());
                } else {
                    LocationNotifier.getInstance().requestLocation(context, BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY);
                }
            } else {
                LocationNotifier.getInstance().requestLocation(context, BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY);
            }
        }
    };

    public String getVersion() {
        // After release the engine is null, so "UNKNOWN" is returned.
        return ratatouille != null ? ratatouille.getVersion() : "UNKNOWN";
    }

    /**
     * Synchronized so that concurrent first calls still build only one tracker.
     */
    public static synchronized RatatouilleTracker getInstance(Context context) {
        if (instance == null) {
            instance = new RatatouilleTracker(context);
        }
        return instance;
    }

    /**
     * Passes true as detectedLocally and this method's flag as signatureOk; a definition must
     * exist for the event code, because its name is read for the collection log.
     */
    public void reportEvent(EventRecord eventRecord, boolean isEventDetectedLocally) {
        if (eventRecord != null) {
            logger.log("Info", "ratatouille detected event: " + eventRecord.getName());
            onEventReceived(eventRecord, true, isEventDetectedLocally);

            EventDefinition eventDefinition = EventDefinitionTable.getInstance().getByEventId(context, eventRecord.getEventCode());
            EventsCollectionLogTable.getInstance().insertLog(context,
                    new CollectionEvent(eventDefinition.mName,
                            eventRecord.getTimestamp(),
                            System.currentTimeMillis(),
                            0L,
                            0));
            UsageTracker.getInstance().trackEvent(context, "Api Calls", "Ratatouille Event Detection", eventRecord.getName());
        } else {
            // A null record is still logged, as "NullableEvent" with the current time in both time
            // fields.
            logger.log("Info", "Tracker.mEventsManagerCallbacks:updateOnEvent() , but event = null!!");
            EventsCollectionLogTable.getInstance()
                                    .insertLog(context, new CollectionEvent("NullableEvent",
                                            System.currentTimeMillis(),
                                            System.currentTimeMillis(),
                                            0L,
                                            0));
        }
    }

    /**
     * The steps run in order: store the wrapped event, notify and broadcast, then schedule syncs
     * if it was detected locally; any exception is printed and stops the remaining steps.
     */
    public void onEventReceived(EventRecord eventRecord, boolean detectedLocally, boolean signatureOk) {
        try {
            logger.log("Info", "onEventReceived, detected locally ? " + detectedLocally);

            WrappedActionEventResponse wrappedActionEventResponse = new WrappedActionEventResponse(context, eventRecord);

            RatatouileEventsTable.getInstance().insertEvent(context, wrappedActionEventResponse);
            notifyEvent(context, wrappedActionEventResponse, detectedLocally, logger, signatureOk);


            if (detectedLocally) {
                scheduleSync(Consts.SyncSource.EventDetectedLocally);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleSync(Consts.SyncSource eventDetectedLocally) {
        SyncHelper.scheduleSync(context, 0, eventDetectedLocally);
        // Schedules one sync at once and a second one 15 * 60 * 1000 = 900000 ms later, which is
        // fifteen minutes.
        SyncHelper.scheduleSync(context, 15 * 60 * 1000, Consts.SyncSource.SyncDataAfterEvent);
    }

    /**
     * Clears the singleton, so the next getInstance builds a new tracker that reloads the config
     * and the persisted state.
     */
    public void release() {
        context = null;
        logger = null;

        if (ratatouille != null) {
            ratatouille.shutdown();
            ratatouille = null;
        }

        if (instance != null) {
            instance = null;
        }
    }

    private static void notifyEvent(Context context, WrappedActionEventResponse wrappedActionEventResponse, boolean detectedLocally, EventLogger logger, boolean signatureOk) {
        // Only locally detected events are posted to the server, tagged with source "CPP" and the
        // engine version.
        if (detectedLocally) {
            logger.log("Info", "notifyEvent, notifying server");
            sendToServer(context, logger, wrappedActionEventResponse, signatureOk, "CPP", getInstance(context).getVersion());
        }

        // The list starts with the original event followed by any matching child events; each
        // broadcast is guarded so that one failure does not stop the rest.
        ArrayList<WrappedActionEventResponse> alsoTheseEvents = expandEvent(context, wrappedActionEventResponse);
        for (WrappedActionEventResponse wrappedActionEventDefAndCode : alsoTheseEvents) {
            try {
                broadcastEvent(context, wrappedActionEventDefAndCode, wrappedActionEventDefAndCode.eventDefinition, detectedLocally);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static ArrayList<WrappedActionEventResponse> expandEvent(Context context, WrappedActionEventResponse wrappedActionEventResponse) {
        // Child definitions are those whose parent id equals this definition's Lorvivel id.
        EventDefinition eventDefinition = wrappedActionEventResponse.eventDefinition;
        String eventCode = eventDefinition.mLorvivelId;
        EventDefinitionTable eventDefTable = EventDefinitionTable.getInstance();
        ArrayList<EventDefinition> childEventDefinitions = eventDefTable.getByParentId(context, eventCode);
        ArrayList<WrappedActionEventResponse> events = new ArrayList<>();
        // The original event is always first, so it is broadcast even when no child definitions
        // match.
        events.add(wrappedActionEventResponse);

        for (EventDefinition child : childEventDefinitions) {
            if (isEventMatch(context, child, wrappedActionEventResponse)) {
                events.add(buildDerivedEvent(context, wrappedActionEventResponse, child));
            }
        }
        return events;
    }

    /**
     * Each predefined key must be present in the metadata: a "value" is compared as a string
     * ignoring case, and a "label" needs the metadata object's nodeId to name a node with that
     * label. For example, {"state":{"value":"ON"}} matches state "on". Every child parameter must
     * then be a JSON object in the metadata.
     */
    private static boolean isEventMatch(Context context, EventDefinition child, WrappedActionEventResponse wrappedActionEventResponse) {
        JSONObject predefinedParams = child.mPredefinedParams;
        for (Iterator<String> keys = predefinedParams.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object val = wrappedActionEventResponse.metadataToJson().opt(key);
            if (val == null) {
                return false;
            }
            JSONObject predefinedParam = predefinedParams.optJSONObject(key);
            if ((predefinedParam.has("value") && !predefinedParam.optString("value").equalsIgnoreCase(String.valueOf(val))) ||
                (predefinedParam.has("label") && !hasNodeWithLabel(context, ((JSONObject)val).optString("nodeId"), predefinedParam.optString("label")))) {
                return false;
            }
        }
        for (EventDefinition.EventParam param : child.mParams) {
            if (wrappedActionEventResponse.metadataToJson().optJSONObject(param.mName) == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasNodeWithLabel(Context context, String nodeId, String label) {
        LorvivelObject node = NodeTable.getInstance(context).getNodeByLorvivelId(context, nodeId);
        // A node this device doesn't hold carries no label here.
        if (node == null) {
            return false;
        }
        for (DeviceLabel deviceLabel : node.labels) {
            // Labels are compared ignoring case, and the first match returns true.
            if (deviceLabel.value.equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A derived event keeps the parent's confidence and timestamp, takes its code and name from
     * the child definition, goes to the child's subscribers, and carries only the child's
     * parameters.
     */
    private static WrappedActionEventResponse buildDerivedEvent(Context context, WrappedActionEventResponse wrappedActionEventResponse, EventDefinition child) {
        ClientEventRecord eventRecord = new ClientEventRecord();
        eventRecord.getClientIds().addAll(EventSubscriberTable.getInstance().getSubscribedApps(context, child.mName));
        EventRecord originalEventRecord = wrappedActionEventResponse.actionEventResponse;
        eventRecord.setConfidence(originalEventRecord.getConfidence());

        eventRecord.setTimestamp(originalEventRecord.getTimestamp());
        eventRecord.setEventCode(child.mCode);
        eventRecord.setName(child.mName);

        JSONObject readFrom = wrappedActionEventResponse.metadataToJson();
        JSONObject writeTo = new JSONObject();
        for (EventDefinition.EventParam param : child.mParams) {
            try {
                // org.json drops a key that is put with null, so parameters missing from the
                // parent's metadata are left out.
                writeTo.put(param.mName, readFrom.opt(param.mName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The metadata is serialized and parsed back so it takes the same map form as engine
        // metadata.
        eventRecord.setMetadata(WrappedActionEventResponse.parseMetadata(writeTo.toString()));
        WrappedActionEventResponse derivedWrappedActionEventResponse = new WrappedActionEventResponse(context, eventRecord);
        // Set explicitly so that broadcasting uses the child definition's name.
        derivedWrappedActionEventResponse.eventDefinition = child;
        return derivedWrappedActionEventResponse;
    }

    private static void sendToServer(Context context, EventLogger logger, WrappedActionEventResponse wrappedActionEventDefAndCode, boolean signatureOk, String source, String libVersion) {
        EventDefinition eventDefinition = wrappedActionEventDefAndCode.eventDefinition;
        EventRecord eventRecord = wrappedActionEventDefAndCode.actionEventResponse;
        JSONObject metaData = wrappedActionEventDefAndCode.metadataToJson();

        // Posts the event time as stored together with the current time in whole seconds, plus the
        // definition name and the metadata JSON.
        PostEventCommand.startEventPost(context, eventRecord.getTimestamp(), System.currentTimeMillis() / 1000, eventDefinition.mName, metaData, signatureOk, source, libVersion);
    }

    private static void broadcastEvent(Context context, WrappedActionEventResponse wrappedActionEventDefAndCode, EventDefinition eventDefinition, boolean isEventDetectedLocally) {
        AuthorizedAppTable authorizedAppTable = AuthorizedAppTable.getInstance();
        // Per-app broadcasts need a ClientEventRecord with client ids; each id must resolve to a
        // stored authorized app whose package is installed, and the broadcast is then addressed to
        // that package.
        if (wrappedActionEventDefAndCode.actionEventResponse instanceof ClientEventRecord) {
            ArrayList<String> thirdPartyApps = ((ClientEventRecord) wrappedActionEventDefAndCode.actionEventResponse).getClientIds();
            if (thirdPartyApps != null && !thirdPartyApps.isEmpty()) {
                for (String clientId : thirdPartyApps) {
                    AuthorizedAppData app = authorizedAppTable.getAppById(context, clientId);
                    if (app != null) {
                        String packageName = app.mPackageName;
                        if (Utils.isPackageInstalled(packageName, context)) {
                            Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_EVENT");
                            Bundle extras = new Bundle();
                            // The metadata extra is added only when the event has metadata, so
                            // receivers must handle its absence.
                            if (wrappedActionEventDefAndCode.actionEventResponse.getMetadata() != null) {
                                extras.putString("metadata", wrappedActionEventDefAndCode.metadataToJson().toString());
                            }
                            intent.putExtras(extras);
                            intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventDefinition.mName);
                            intent.setPackage(packageName);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }
        }
        // In pioneer mode every event is broadcast as full JSON, whether or not it went to any
        // app. It is limited by setPackage to this app.
        if (AuthManager.getInstance(context).isPioneerMode()) {
            Intent intent = new Intent("com.lorvivel.android.ACTION_PIONEER_RECEIVED");
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.lorvivel.android.EXTRA_PIONEER_EVENT", wrappedActionEventDefAndCode.toJson().toString());
            intent.putExtra("com.lorvivel.android.EXTRA_PIONEER_EVENT_DETECTED_LOCALLY", isEventDetectedLocally);
            context.sendBroadcast(intent);
        }
    }
}
