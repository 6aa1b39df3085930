/*
 * Defines the lorvivel SQLite schema as CREATE TABLE strings and lets Android's SQLiteOpenHelper
 * apply them. onCreate runs every statement on a fresh file. onUpgrade replays a chain of
 * version-gated steps that add columns or drop and recreate tables until an older file reaches
 * version 79. Both paths use the same strings, so every table those steps rebuild ends with one
 * definition. Static helpers read row counts through sqlite_master on DatabaseManager's shared
 * database, and clear tables through their handlers when a handler's priority matches.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * Opens the lorvivel database and handles its table creation and version upgrades,
 * so callers only deal with the resulting {@link SQLiteDatabase}.
 */
public class LorvivelDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * File name passed to SQLiteOpenHelper, which resolves it in the app's private database
	 * directory; a different name would open a new, empty database and leave the old file as it
	 * is.
	 */
	private final static String name = "lorvivel.db";
	/**
	 * Version stored in the file. When the file holds a lower number, SQLiteOpenHelper calls
	 * onUpgrade with the stored number as oldVersion and this one as newVersion.
	 */
	private final static int LORVIVEL_DATABASE_VERSION = 79;

	/**
	 * Each string below is one CREATE TABLE statement shared by onCreate and by the
	 * drop-and-recreate steps in onUpgrade. Editing one changes fresh installs and every step that
	 * rebuilds that table, but leaves existing tables on upgraded devices alone unless a new step
	 * drops or alters them. No statement declares a foreign key, so they can run in any order.
	 */
	private final String deviceStateSql = "create table device_state(id integer primary key autoincrement,timestamp integer , state_name text , state_value text , source text )";

	private final String miscEventsSql = "create table misc_events(id integer primary key autoincrement,timestamp integer , event_collection text , event_type text , event_value text )";

	private final String subscriptionMetadatasSql = "create table subscription_metadatas(id integer primary key autoincrement,event_definition_lorvivel_id text , node_id text , metadata_type text , metadata_name text , nodeName text,subscriberId text,ownerId text,subscription_id text)";

	private final String eventParamsSql = "create table event_params(id integer primary key autoincrement,event_definition_lorvivel_id text , event_code text , type text,name text)";

	private final String ratatouilleLoggingSql = "create table ratatouille_logging(id integer primary key autoincrement,synced_with_server text , column_json_bundle text , timestamp integer)";

	/**
	 * Because lorvivel_id is UNIQUE, an insert that repeats a stored lorvivel_id fails with a
	 * constraint error unless the insert chooses a conflict strategy such as replace or ignore.
	 */
	private final String notificationsHistorySql = "create table notifications_history_table(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_name text , message text , lorvivel_id text UNIQUE , node_id text , node_image text , nodeName text , owner_image text , onwer_name text , owner_lorvivel_id text , owner_phone text , subscriberId text , subscription_id text , direction text , is_seen integer)";

	private final String ratatouilleEventsSql = "create table ratatouille_events(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_code text , column_display_name text , confidence real , column_json_bundle text , node_id text)";

	private final String lablesDefinitionsSql = "create table lables_definitions(id integer primary key autoincrement,column_value text,column_display_name text,lorvivel_id text,column_priority integer,column_thoumb_url text,image_ur text,node_type text)";

	private final String feedbacksHistorySql = "create table table_feedbacks_history(id integer primary key autoincrement,timestamp  integer , start_time integer , end_time integer , modified_event text , request_id text , original_event text)";

	private final String stepsLoggingSql = "create table table_steps_logging(id integer primary key autoincrement,timestamp  integer , steps_count integer, steps_filtering integer)";

	private final String networkPendingCommandsSql = "create table table_network_pending_commands(id integer primary key autoincrement,column_json_bundle text)";

	private final String eventsDefinitionsSql = "create table events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)";

	/**
	 * last_notificaiton_seen uses "long" as its type name. SQLite accepts any type name and, since
	 * "long" contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB, gives the column
	 * NUMERIC affinity.
	 */
	private final String subscriptionsSql = "create table subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)";

	private final String eventSubscribersSql = "create table event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)";

	private final String authorizedAppsSql = "create table authorized_apps(id integer primary key autoincrement,name text,permisisons text,app_id text,image_ur text,package_name text,receiver_name text,hash_keys text)";

	private final String bluetoothDevicesSql = "create table bluetooth_devices(id integer primary key autoincrement,name text,adress text,type integer,synced_with_server text,rssi int,column_json_bundle text)";

	private final String bluetoothDetectedDevicesSql = "create table bluetooth_detected_devices(id integer primary key autoincrement,name text,adress text,type integer,rssi integer,timezone text , timestamp integer,column_json_bundle text,column_bond_state text)";

	private final String geofencesSql = "create table geofences(id integer primary key autoincrement, lorvivel_id text ,lat real ,lng real ,radius integer ,transition_type integer ,expiration_duration integer ,geofence_type integer ,geofence_node1 text ,geofence_node2 text ,rule_id text)";

	private final String ruleTemplatesSql = "create table rule_templates(id integer primary key autoincrement, device_id integer ,rule_id integer ,name text ,recommended integer)";

	/**
	 * lorvivel_id is UNIQUE, so two nodes cannot share one. The same holds for
	 * notifications_history_table and capabilities.
	 */
	private final String nodesSql = "create table nodes(id integer primary key autoincrement, vendor text, node_type text, page_id integer ,type integer ,lorvivel_id text UNIQUE ,node_data text ,pending integer, sent integer, device_id text, image_path text, image_sync_to_serve integer, auth_url text, related_node_id text, server_status integer, server_response_code integer, server_response_timestamp integer, isMe integer, created_at long, server_last_update integer)";

	/**
	 * title is NOT NULL, so inserting a dashboard row without a title fails.
	 */
	private final String dashboardSql = "create table dashboard(id integer primary key autoincrement,position integer , title text not null)";

	/**
	 * The labels column takes "labels" as its type name; SQLite accepts it and, since it matches
	 * none of the affinity keywords, gives it NUMERIC affinity.
	 */
	private final String devicesSql = "create table devices(id integer primary key autoincrement,device_id integer , name  text , vendor text , type text , image text ,labels labels , capabilities text)";

	private final String argsSql = "create table args(id integer primary key autoincrement,arg text , type text , arg_owner_id integer)";

	private final String constraintsSql = "create table constraints(id integer primary key autoincrement,operator text , first_value text , second_value text , arg_id integer)";

	private final String deviceEventsSql = "create table device_events(id integer primary key autoincrement,tech_name text , human_name text , device_id integer)";

	private final String deviceActionsSql = "create table deice_actions(id integer primary key autoincrement,action text , human text , device_id integer)";

	private final String deviceTriggersSql = "create table device_triggers(id integer primary key autoincrement,tech_name text , operators text , human_name text , device_id integer)";

	private final String ruleTriggerTemplatesSql = "create table rule_trigger_templates(id integer primary key autoincrement,trigger text , device_id integer , default_operator text , default_first_value integer , default_second_value integer , device_2_id integer , rule_id text)";

	private final String ruleActionTemplateSql = "create table rule_action_tamplate(id integer primary key autoincrement,device_id integer , default_command text , default_arguments text , rule_id integer)";

	private final String rulesSql = "create table rules(id integer primary key autoincrement ,rule_id text ,name text)";

	private final String ruleActionsSql = "create table rule_actions(id integer primary key autoincrement,node_id text , command text , rule_row_id integer , arguments text , rule_id text)";

	private final String lifelineSummaryItemsSql = "create table lifeline_summary_items(id integer primary key autoincrement,item_type integer , percent REAL , total_minutes integer)";

	private final String lifelineItemsSql = "create table lifeline_items(id integer primary key autoincrement,item_type integer , node_id text , display_title text , timestamp integer , activity_minutes integer , detected_activity integer , semantic_icon text , displayed_data text , start_time integer , latidude REAL , longditude REAL , item_id text , display_image text , imge_sync_to_server integer , activity_type integer , is_from_activity_recognition integer, display_value text , display_units text)";

	private final String recognitionSql = "create table recognition(id integer primary key autoincrement,activity_type integer , name text , synced_with_server text , subActivityList text , timezone text , confidence integer , source text , probable_activities text , timestamp integer)";

	private final String correlationsSql = "create table correlations(id integer primary key autoincrement,correlation_id text , first_node_id text , second_node_id text , first_type text , second_type text)";

	/**
	 * Rows inserted without synced_with_server store the text 'no'.
	 */
	private final String locationLoggingSql = "create table location_loging(id integer primary key autoincrement,orig_timestamp integer, timestamp  integer , synced_with_server TEXT DEFAULT 'no', location_json_data text)";

	private final String visibleAccessPointsSql = "create table visible_access_points(id integer primary key autoincrement,timestamp  integer , column_json_bundle text)";

	/**
	 * google_place_id is a text primary key in place of an autoincrement id, so inserting a place
	 * id that is already stored fails unless a conflict strategy is used.
	 */
	private final String googlePlacesSql = "create table google_places(google_place_id text primary key,timestamp  integer , image_ur text)";

	private final String visibleDevicesInNetworkSql = "create table visible_devices_in_network(id integer primary key autoincrement,timestamp  integer , location_json_data text)";

	private final String eventsCollectionLogSql = "create table events_collection_log(id integer primary key autoincrement,event_name text , timestamp  integer , detection_timestamp  integer , received_timestamp  integer , server_status integer)";

	private final String deviceIdleSql = "create table device_idle(id integer primary key autoincrement,column_json_bundle text)";

	private final String capabilitiesSql = "create table capabilities(id integer primary key autoincrement,lorvivel_id text UNIQUE , name text, column_display_name text, column_description text, image_ur text)";

	private final String runningModeSql = "create table running_mode(id integer primary key autoincrement,mode text , timestamp integer )";

	private final String eventsSql = "create table events(id integer primary key autoincrement,event_name text , timestamp integer , detection_timestamp integer , location_json_data text , eventSimulation integer )";

	private final String logsSql = "create table logs(id integer primary key autoincrement,timestamp integer, category text, source text, content text )";

	public LorvivelDatabaseHelper(Context context) {
		// A null cursor factory makes queries return the default cursor. SQLiteOpenHelper does not
		// open the file here; onCreate or onUpgrade run on the first request for a readable or
		// writable database.
		super(context, name, null, LORVIVEL_DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only for a file with no version yet, inside a transaction, so if
	 * any statement throws, no table is kept and the next open starts over. rule_triggers and
	 * daily_geofence_tracker are written inline rather than held in fields.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(geofencesSql);
		db.execSQL(nodesSql);
		db.execSQL(dashboardSql);
		db.execSQL(devicesSql);
		db.execSQL(argsSql);
		db.execSQL(constraintsSql);
		db.execSQL(deviceEventsSql);
		db.execSQL(deviceActionsSql);
		db.execSQL(deviceTriggersSql);
		db.execSQL(ruleTemplatesSql);
		db.execSQL(ruleTriggerTemplatesSql);
		db.execSQL(ruleActionTemplateSql);
		db.execSQL(rulesSql);
		db.execSQL("create table rule_triggers(id integer primary key autoincrement,action text , node_id text , operator text , first_value text , second_value text , node_2_id text , rule_row_id integer , rule_id integer)");
		db.execSQL(ruleActionsSql);
		db.execSQL(lifelineSummaryItemsSql);
		db.execSQL(lifelineItemsSql);
		db.execSQL(recognitionSql);
		db.execSQL(correlationsSql);
		db.execSQL(locationLoggingSql);
		db.execSQL(googlePlacesSql);
		db.execSQL(bluetoothDevicesSql);
		db.execSQL(bluetoothDetectedDevicesSql);
		db.execSQL(visibleAccessPointsSql);
		db.execSQL(visibleDevicesInNetworkSql);
		db.execSQL(authorizedAppsSql);
		db.execSQL(eventSubscribersSql);
		db.execSQL(eventsDefinitionsSql);
		db.execSQL(subscriptionsSql);
		db.execSQL(networkPendingCommandsSql);
		db.execSQL(stepsLoggingSql);
		db.execSQL(feedbacksHistorySql);
		db.execSQL(lablesDefinitionsSql);
		db.execSQL(ratatouilleEventsSql);
		db.execSQL(notificationsHistorySql);
		db.execSQL(ratatouilleLoggingSql);
		db.execSQL(eventParamsSql);
		db.execSQL(subscriptionMetadatasSql);
		db.execSQL(miscEventsSql);
		db.execSQL(eventsCollectionLogSql);
		// Here the autoincrement key is geofence_daily_tracker_id, while id is an ordinary integer
		// column, so several tracker rows may hold the same id.
		db.execSQL("create table daily_geofence_tracker(geofence_daily_tracker_id integer primary key autoincrement, id integer ,transition_type integer ,geofence_type integer ,geofence_daily_tracker_time_stamp long )");
		db.execSQL(deviceStateSql);
		db.execSQL(deviceIdleSql);
		db.execSQL(capabilitiesSql);
		db.execSQL(runningModeSql);
		db.execSQL(eventsSql);
		db.execSQL(logsSql);
	}

	/**
	 * Runs inside a transaction like onCreate, so one failing statement rolls back every step and
	 * the stored version stays old. Steps run top to bottom and each tests oldVersion, so every
	 * step numbered above the stored version runs in turn. Example: a database at 44 skips
	 * everything through the step for 40, then runs 45, 46, 47, 48, 50, 51 and onward to 78. Any
	 * step that drops and recreates a table discards all of its rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < 2 && newVersion >= 2) {
			// The table is added from today's visibleDevicesInNetworkSql, so a version 1 database
			// gets the current columns directly.
			db.execSQL(visibleDevicesInNetworkSql);
		}
		if (oldVersion < 3 && newVersion >= 3) {
			db.execSQL("ALTER TABLE recognition ADD COLUMN synced_with_server TEXT DEFAULT 'no'");
		}
		if (oldVersion < 4 && newVersion >= 4) {
			// Any database old enough to run these recognition steps is also below 61 and 77,
			// where recognition is dropped and rebuilt from recognitionSql without these defaults,
			// so the columns and rows added here do not last.
			db.execSQL("ALTER TABLE recognition ADD COLUMN subActivityList TEXT DEFAULT '[]'");
		}
		if (oldVersion < 5 && newVersion >= 5) {
			db.execSQL(authorizedAppsSql);
			db.execSQL(eventSubscribersSql);
		}
		if (oldVersion < 6 && newVersion >= 6) {
			// events_definitions first appears here and is rebuilt at 8, 19, 20, 22, 23, 36, 37,
			// 38 and 45. A database below 6 therefore creates it once and recreates it nine times,
			// ending empty with the shape of eventsDefinitionsSql.
			db.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion < 7 && newVersion >= 7) {
			db.execSQL(networkPendingCommandsSql);
		}
		if (oldVersion < 8 && newVersion >= 8) {
			// "if exists" keeps the drop from failing when the table is absent.
			db.execSQL("drop table if exists events_definitions;");
			db.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion < 10 && newVersion >= 10) {
			db.execSQL(stepsLoggingSql);
		}
		if (oldVersion < 12 && newVersion >= 12) {
			db.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN column_bond_state TEXT DEFAULT 'none'");
		}
		if (oldVersion < 14 && newVersion >= 14) {
			// Every database below 75 later drops and rebuilds bluetooth_devices, so this column
			// and its 'no' default are replaced along with all rows.
			db.execSQL("ALTER TABLE bluetooth_devices ADD COLUMN synced_with_server TEXT DEFAULT 'no'");
		}
		if (oldVersion < 15 && newVersion >= 15) {
			db.execSQL(feedbacksHistorySql);
		}
		if (oldVersion < 16 && newVersion >= 16) {
			// The device's current zone ID, for example Europe/Paris, becomes the default for both
			// new timezone columns. Every row stored before the upgrade is stamped with the zone
			// in force at upgrade time.
			String timeZoneID = TimeZone.getDefault().getID();

			db.execSQL("ALTER TABLE recognition ADD COLUMN timezone TEXT DEFAULT '" + timeZoneID + "'");
			db.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN timezone TEXT DEFAULT '" + timeZoneID + "'");
		}
		// The lower bound skips databases below 15. Those get table_feedbacks_history at step 15
		// from feedbacksHistorySql, which already has request_id, and SQLite rejects adding a
		// column that exists. Only a database at 15 or 16 runs this ALTER.
		if (oldVersion < 17 && oldVersion >= 15 && newVersion >= 17) {
			db.execSQL("ALTER TABLE table_feedbacks_history ADD COLUMN request_id TEXT DEFAULT 'none'");
		}
		if (oldVersion < 19 && newVersion >= 19) {
			db.execSQL("drop table if exists events_definitions;");
			db.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion < 20 && newVersion >= 20) {
			db.execSQL("drop table if exists events_definitions;");
			db.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion < 21 && newVersion >= 21) {
			// The step for 25 below drops nodes, so for any database old enough to run this ALTER,
			// the added column is replaced by the one in nodesSql.
			db.execSQL("ALTER TABLE nodes ADD COLUMN related_node_id TEXT DEFAULT 'none'");
			// subscriptions is rebuilt at 23, 24, 31, 33, 59 and 60, so a database below 21 ends
			// with an empty table built from subscriptionsSql.
			db.execSQL(subscriptionsSql);
		}
		if (oldVersion < 22 && newVersion >= 22) {
			db.execSQL("drop table if exists events_definitions;");
			db.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion < 23 && newVersion >= 23) {
			db.execSQL("drop table if exists events_definitions;");
			db.execSQL(eventsDefinitionsSql);
			db.execSQL("drop table if exists subscriptions;");
			db.execSQL(subscriptionsSql);
		}
		if (oldVersion < 24 && newVersion >= 24) {
			db.execSQL("drop table if exists subscriptions;");
			db.execSQL(subscriptionsSql);
		}
		if (oldVersion < 25 && newVersion >= 25) {
			db.execSQL("drop table if exists nodes;");
			db.execSQL(nodesSql);
		}
		if (oldVersion < 26 && newVersion >= 26) {
			db.execSQL(lablesDefinitionsSql);
		}
		// Matches only a database stored at exactly 26, which skipped the previous step, so this
		// replaces the table it already had. Both cases are below 32 and rebuild it once more
		// there.
		if (oldVersion == 26 && newVersion >= 27) {
			db.execSQL("drop table if exists lables_definitions;");
			db.execSQL(lablesDefinitionsSql);
		}
		if (oldVersion < 28 && newVersion >= 28) {
			db.execSQL(ratatouilleEventsSql);
			db.execSQL(notificationsHistorySql);
		}
		if (oldVersion < 29 && newVersion >= 29) {
			db.execSQL(ratatouilleLoggingSql);
		}
		if (oldVersion < 30 && newVersion >= 30) {
			// The rebuilt table starts empty, so history rows from a database below 30 are not
			// kept.
			db.execSQL("drop table if exists notifications_history_table;");
			db.execSQL(notificationsHistorySql);
		}
		if (oldVersion < 31 && newVersion >= 31) {
			db.execSQL("drop table if exists subscriptions;");
			db.execSQL(subscriptionsSql);
		}
		if (oldVersion < 32 && newVersion >= 32) {
			db.execSQL("drop table if exists lables_definitions;");
			db.execSQL(lablesDefinitionsSql);
		}
		if (oldVersion < 33 && newVersion >= 33) {
			db.execSQL("drop table if exists subscriptions;");
			db.execSQL(subscriptionsSql);
		}
		if (oldVersion < 34 && newVersion >= 34) {
			// Plain CREATE TABLE without IF NOT EXISTS fails when the table is present, so this
			// step and the next depend on event_params and subscription_metadatas being absent
			// below those versions.
			db.execSQL(eventParamsSql);
		}
		if (oldVersion < 35 && newVersion >= 35) {
			db.execSQL(subscriptionMetadatasSql);
		}
		if (oldVersion < 36 && newVersion >= 36) {
			db.execSQL("drop table if exists events_definitions;");
			db.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion < 37 && newVersion >= 37) {
			db.execSQL("drop table if exists events_definitions;");
			db.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion < 38 && newVersion >= 38) {
			db.execSQL("drop table if exists events_definitions;");
			db.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion < 39 && newVersion >= 39) {
			// event_subsribers, created at 5, is rebuilt here and at 40, 42 and 43.
			db.execSQL("drop table if exists event_subsribers;");
			db.execSQL(eventSubscribersSql);
		}
		if (oldVersion < 40 && newVersion >= 40) {
			db.execSQL("drop table if exists event_subsribers;");
			db.execSQL(eventSubscribersSql);
			db.execSQL("drop table if exists authorized_apps;");
			db.execSQL(authorizedAppsSql);
		}
		// newVersion always equals LORVIVEL_DATABASE_VERSION here, so leaving out the newVersion
		// check gives the same result as the guarded steps above.
		if (oldVersion < 42) {
			// For any database below 42 this and the step for 43 both rebuild event_subsribers.
			db.execSQL("drop table if exists event_subsribers;");
			db.execSQL(eventSubscribersSql);
		}
		if (oldVersion < 43) {
			// Empties table_steps_logging and rebuilds it with the steps_count and steps_filtering
			// columns.
			db.execSQL("drop table if exists table_steps_logging;");
			db.execSQL(stepsLoggingSql);
			db.execSQL("drop table if exists event_subsribers;");
			db.execSQL(eventSubscribersSql);
		}
		if (oldVersion < 45) {
			db.execSQL("drop table if exists events_definitions;");
			db.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion < 46) {
			db.execSQL("drop table if exists visible_access_points;");
			db.execSQL(visibleAccessPointsSql);
		}
		if (oldVersion < 47) {
			// misc_events has no plain create step in onUpgrade. The "if exists" drop passes when
			// it is absent and the CREATE then adds it; it is rebuilt again at 57 and 62.
			db.execSQL("drop table if exists misc_events;");
			db.execSQL(miscEventsSql);
		}
		if (oldVersion < 48) {
			// visible_access_points is rebuilt at 46 and again here, so a database at 46 or 47
			// gets only this rebuild.
			db.execSQL("drop table if exists visible_access_points;");
			db.execSQL(visibleAccessPointsSql);
		}
		if (oldVersion < 50 && newVersion >= 50) {
			// events_collection_log is created once without a drop, so its rows survive the rest
			// of the chain.
			db.execSQL(eventsCollectionLogSql);
		}
		if (oldVersion < 51) {
			db.execSQL("drop table if exists location_loging;");
			// Same statement as locationLoggingSql, written inline; editing one without the other
			// would give upgraded and fresh databases different location_loging tables.
			db.execSQL("create table location_loging(id integer primary key autoincrement,orig_timestamp integer, timestamp  integer , synced_with_server TEXT DEFAULT 'no', location_json_data text)");
		}
		if (oldVersion < 55) {
			// Every database below 55 loses all nodes rows here and gains the current columns,
			// including the UNIQUE lorvivel_id.
			db.execSQL("drop table if exists nodes;");
			db.execSQL(nodesSql);
		}
		if (oldVersion < 57) {
			db.execSQL("drop table if exists misc_events;");
			db.execSQL(miscEventsSql);
		}
		if (oldVersion < 59) {
			// Steps 59 and 60 both rebuild subscriptions: a database at 59 gets one rebuild, lower
			// ones two, with the same end state.
			db.execSQL("drop table if exists subscriptions;");
			db.execSQL(subscriptionsSql);
		}
		if (oldVersion < 60) {
			db.execSQL("drop table if exists subscriptions;");
			db.execSQL(subscriptionsSql);
		}
		if (oldVersion < 61) {
			// recognition is rebuilt here and again at 77; any upgraded database below 77 ends
			// with an empty recognition table.
			db.execSQL("drop table if exists recognition;");
			db.execSQL(recognitionSql);
		}
		if (oldVersion < 62) {
			db.execSQL("drop table if exists misc_events;");
			db.execSQL(miscEventsSql);
		}
		if (oldVersion < 65) {
			// device_idle and device_state have no plain create step, so these drop-if-exists
			// steps also create them where missing; device_state is rebuilt at 66 and again at 68.
			db.execSQL("drop table if exists device_idle;");
			db.execSQL(deviceIdleSql);
		}
		if (oldVersion < 66) {
			db.execSQL("drop table if exists device_state;");
			db.execSQL(deviceStateSql);
		}
		if (oldVersion < 68) {
			db.execSQL("drop table if exists device_state;");
			db.execSQL(deviceStateSql);
		}
		if (oldVersion < 69) {
			db.execSQL("drop table if exists devices;");
			db.execSQL(devicesSql);
		}
		if (oldVersion < 70) {
			// A database below 70 creates capabilities here and rebuilds it at 73; one at 70
			// through 72 only gets the rebuild.
			db.execSQL(capabilitiesSql);
		}
		if (oldVersion < 71) {
			// running_mode, events and logs use plain CREATE TABLE with no drop, so their rows
			// survive later upgrades.
			db.execSQL(runningModeSql);
		}
		if (oldVersion < 73) {
			db.execSQL("drop table if exists capabilities;");
			db.execSQL(capabilitiesSql);
		}
		if (oldVersion < 74 && oldVersion >= 40) {
			db.execSQL("ALTER TABLE autorized_apps RENAME TO authorized_apps");
		}
		if (oldVersion < 75) {
			db.execSQL("drop table if exists bluetooth_devices;");
			db.execSQL(bluetoothDevicesSql);
		}
		if (oldVersion < 76) {
			db.execSQL(eventsSql);
		}
		if (oldVersion < 77) {
			// Second recognition rebuild; rows recorded from version 61 through 76 are discarded
			// here.
			db.execSQL("drop table if exists recognition;");
			db.execSQL(recognitionSql);
		}
		if (oldVersion < 78) {
			// Last step in the chain. Version 79 adds no schema change, so a database at 78 runs
			// no statement and only has its stored version raised.
			db.execSQL(logsSql);
		}
	}

	/**
	 * @param : context<br>
	 * @return the number of entries per table in lorvivel database<br>
	 */
	public static HashMap<String, Long> getTableRowCounts(Context context) {
		// Keys are table names from sqlite_master, which are unique, so no entry overwrites
		// another.
		HashMap<String, Long> tableNamesAndRowCounts = new HashMap<String, Long>();
		// On Android, beginTransaction starts an exclusive transaction, so other writers wait and
		// all counts come from one state of the database.
		DatabaseManager.getInstance(context).getDatabase().beginTransaction();
		// sqlite_master also lists tables SQLite and Android keep themselves, such as
		// sqlite_sequence for the AUTOINCREMENT keys and android_metadata, so their rows are
		// counted too.
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String tableName = cursor.getString(cursor.getColumnIndex("name"));
				// queryNumEntries runs a COUNT(*) query, so an empty table maps to 0.
				long numberOfEntries = DatabaseUtils.queryNumEntries(DatabaseManager.getInstance(context).getDatabase(), tableName);
				tableNamesAndRowCounts.put(tableName, numberOfEntries);
				cursor.moveToNext();
			}
		}
		cursor.close();
		// Only reads happen inside the transaction, so committing it writes nothing new and just
		// releases the lock.
		DatabaseManager.getInstance(context).getDatabase().setTransactionSuccessful();
		DatabaseManager.getInstance(context).getDatabase().endTransaction();
		return tableNamesAndRowCounts;
	}

	/**
	 * @param : context<br>
	 * @return the total number of entries the lorvivel database contains<br>
	 */
	public static long getTotalRowCount(Context context) {
		// Same scan as getTableRowCounts, but each count is added into one long. Example: tables
		// holding 3, 0 and 5 rows give 8.
		DatabaseManager.getInstance(context).getDatabase().beginTransaction();
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		long numberOfItemsInDb = 0;
		// If no table is listed, moveToFirst returns false and the total stays 0.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String tableName = cursor.getString(cursor.getColumnIndex("name"));
				numberOfItemsInDb += DatabaseUtils.queryNumEntries(DatabaseManager.getInstance(context).getDatabase(), tableName);
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance(context).getDatabase().setTransactionSuccessful();
		DatabaseManager.getInstance(context).getDatabase().endTransaction();
		return numberOfItemsInDb;
	}

	/**
	 * Runs {@link BaseTableHandler#clearTable(Context)} on every table handler whose priority equals the given one.
	 */
	public static void clearTablesByPriority(Context context, BaseTableHandler.Priority priority) {
		// Only the 24 handlers listed here are checked, one after another in this order.
		clearTableIfPriorityMatches(context, priority, ActivityRecognitionTable.getInstance());
		clearTableIfPriorityMatches(context, priority, EventSubscriberTable.getInstance());
		clearTableIfPriorityMatches(context, priority, AuthorizedAppTable.getInstance());
		clearTableIfPriorityMatches(context, priority, BluetoothDetectedDeviceTable.getInstance());
		clearTableIfPriorityMatches(context, priority, BluetoothDeviceTable.getInstance());
		clearTableIfPriorityMatches(context, priority, CapabilityTable.getInstance());
		clearTableIfPriorityMatches(context, priority, DeviceIdleTable.getInstance());
		clearTableIfPriorityMatches(context, priority, VisibleDevicesTable.getInstance());
		clearTableIfPriorityMatches(context, priority, DeviceTable.getInstance());
		clearTableIfPriorityMatches(context, priority, DeviceStateTable.getInstance());
		clearTableIfPriorityMatches(context, priority, EventsCollectionLogTable.getInstance());
		clearTableIfPriorityMatches(context, priority, EventDefinitionTable.getInstance());
		clearTableIfPriorityMatches(context, priority, LabelTable.getInstance());
		clearTableIfPriorityMatches(context, priority, LocationsLoggingTableHandler.getInstance());
		clearTableIfPriorityMatches(context, priority, LogsTableHandler.getInstance());
		clearTableIfPriorityMatches(context, priority, MiscEventTable.getInstance());
		// NodeTable's getInstance takes the context, unlike the others.
		clearTableIfPriorityMatches(context, priority, NodeTable.getInstance(context));
		clearTableIfPriorityMatches(context, priority, NetworkPendingCommandsTable.getInstance());
		clearTableIfPriorityMatches(context, priority, RatatouileEventsTable.getInstance());
		clearTableIfPriorityMatches(context, priority, RatatouileLoggingTable.getInstance());
		clearTableIfPriorityMatches(context, priority, RunningModeTable.getInstance());
		clearTableIfPriorityMatches(context, priority, StepsLoggingTable.getInstance());
		clearTableIfPriorityMatches(context, priority, SubscriptionsTable.getInstance());
		clearTableIfPriorityMatches(context, priority, VisibleAccessPointsTable.getInstance());
	}

	/**
	 * Compares priorities with ==, so a handler is cleared only when getPriority returns the same
	 * object as priority. A null priority matches handlers whose getPriority returns null.
	 */
	private static void clearTableIfPriorityMatches(Context context,
												    BaseTableHandler.Priority priority,
												    BaseTableHandler tableHandler) {
		if (tableHandler.getPriority() == priority) {
			// What gets deleted is decided by each handler's clearTable, using the caller's
			// context.
			tableHandler.clearTable(context);
		}
	}
}
