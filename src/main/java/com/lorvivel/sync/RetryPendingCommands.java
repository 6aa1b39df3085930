/*
 * Replays commands that were saved to the pending commands table. execute reads them all, clears
 * the table, and then runs each non-null command with its sync source marked as a retry after
 * network connection.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.NetworkPendingCommandsTable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryPendingCommands extends Command {
	public RetryPendingCommands(Service service, Intent intent) {
		super(service, intent);
	}


	@Override
	public boolean isRetryable() {
		return true;
	}

	@Override
	public boolean isUrgent() {
		return false;
	}

	@Override
	public void execute() {
		ArrayList<Command> commands = NetworkPendingCommandsTable.getInstance().getCommands(service);
		// The table is cleared before any command runs, so a command that fails during this replay
		// is not put back into the table by this code.
		NetworkPendingCommandsTable.getInstance().clearTable(getService());
		Command command;
		for (Iterator<Command> iterator = commands.iterator(); iterator.hasNext(); ) {
			command = iterator.next();
			if (command != null) {
				command.syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
				// An exception from one command is printed and logged, and the remaining commands
				// still run.
				try {
					command.execute();
				} catch (Exception e) {
					e.printStackTrace();
					EventLogger.getInstance(service).log("Exception", "ERROR WHEN TRYING TO EXECUTE A COMMAND. CHECK IT OUT");

				}

			}
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}

	@Override
	protected void writeParams(JSONObject json) throws JSONException {
	}


}
