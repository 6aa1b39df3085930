/*
 * Persists pending network commands as JSON strings in a single column and rebuilds them through
 * CommandFactory. addCommand first reads the whole table through getCommands to skip a command
 * whose getCommand() value matches a stored one, then inserts. removeCommand deletes rows by
 * matching the command's creation time inside the stored JSON. Each database access is wrapped in
 * the inherited transaction helpers around DatabaseManager's database, and getInstance hands out
 * one shared instance.
 */
package com.lorvivel.android.database;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.sync.Command;
import com.lorvivel.sync.CommandFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This table is for internal use for the sdk service. It is used to store
 * commands (requiring network communication) that are pending execution
 */
public class NetworkPendingCommandsTable extends BaseTableHandler {
	private static NetworkPendingCommandsTable instance = null;
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static NetworkPendingCommandsTable getInstance(){
		if(instance == null){
			instance = new NetworkPendingCommandsTable();
		}
		return instance;
	}
	
	@Override
	public Priority getPriority() {
		return Priority.HIGH;
	}

	private ContentValues toContentValues(JSONObject json) {
		ContentValues cv = new ContentValues();
		cv.put("column_json_bundle", json.toString());
		return cv;
	}

	/**
	 * add a command to the table
	 * 
	 * @param command
	 */
	public void addCommand(Command command) {
        // avoid adding the same command twice
        ArrayList<Command> prevList = getCommands(command.getService());
        // Compares the getCommand() value against every stored command; the first match returns
        // before anything is written.
        for(int i=0; i<prevList.size(); i++){
            if(command.getCommand() == prevList.get(i).getCommand()){
                // this is a duplicate
                return;
            }
        }
        ContentValues cv = toContentValues(command.toJson());

        Service service = command.getService();
        beginTx(service);
		SQLiteDatabase db = DatabaseManager.getInstance(service).getDatabase();
		db.insert(getTableName(), null, cv);
        commitTx(service);
	}

	/**
	 * get the currently saved commands
	 * 
	 * @param service
	 *            - for SQLite context
	 */
	public ArrayList<Command> getCommands(Service service) {
		ArrayList<Command> results = new ArrayList<Command>();

		beginTx(service);
		SQLiteDatabase db = DatabaseManager.getInstance(service)
				.getDatabase();
		// Rows are ordered by the id column, ascending.
		Cursor c = db.query(getTableName(), //
				new String[] { "column_json_bundle" }, //
				null, //
				null, //
				null, //
				null, //
				"id ASC", //
				null);

		c.moveToFirst();

		while (!c.isAfterLast()) {
			Command command;
			// A row whose JSON cannot be parsed, or that CommandFactory rejects with
			// IllegalStateException, is printed and skipped, and a null from readCommand is
			// dropped too, so the list may be shorter than the table.
			try {
				command = readCommand(service, c);
				if (command != null) {
					results.add( command);
				}
			} catch (JSONException | IllegalStateException e) {
				e.printStackTrace();
			}

			c.moveToNext();
		}
		c.close();
		commitTx(service);

		return results;

	}
	
	/**
	 * remove a specific command
	 * 
	 * @param ctx
	 *            - for SQLite context
	 * @param command
	 */
	public void removeCommand(Context ctx, Command command ) {
		try {
			beginTx(ctx);
			// Deletes every row whose JSON text contains the creation time anywhere, matched with
			// LIKE '%value%'.
			DatabaseManager.getInstance(ctx).getDatabase().delete(getTableName(), //
					"column_json_bundle LIKE ?", //
					new String[] { "%" + command.getCreationTime() + "%" });
			// Reached only when the delete returns normally; any exception is printed and
			// swallowed, and endTx in finally closes the transaction either way.
			markTxSuccessful(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTx(ctx);
		}
			
	}
	
	private Command readCommand(Service service, Cursor cursor)throws JSONException {
    	// Expects the cursor to be on a valid row that includes column_json_bundle; a malformed
    	// string throws JSONException back to getCommands.
    	String jsonStr = cursor.getString(cursor.getColumnIndex("column_json_bundle"));
    	return CommandFactory.fromJson(service, new JSONObject(jsonStr));

	}

	@Override
	protected String getTableName() {
		return "table_network_pending_commands";
	}

}
