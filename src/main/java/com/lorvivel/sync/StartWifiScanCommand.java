/*
 * Starts a WiFi scan through the WifiScanner singleton when the command starts. The command is
 * urgent, never retried, and does not need the network.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only onStart does work here. execute is empty.
 */
public class StartWifiScanCommand extends Command {
	public StartWifiScanCommand(Service service, Intent intent) {
		super(service, intent);
	}

	public StartWifiScanCommand(Service service, JSONObject json) {
		super(service, json);
	}

	@Override
	public boolean isRetryable() {
		return false;
	}

	@Override
	public boolean isUrgent() {
		return true;
	}

	@Override
	public void execute() {
	}

	@Override
	public void onStart() {
		// Starts a scan without a PendingIntent.
		WifiScanner.getInstance(getService()).startScan(null);
	}

	@Override
	public boolean isNetworkRequired() {
		return false;
	}

	/**
	 * There is nothing to persist, because the command carries no parameters of its own.
	 */
	@Override
	protected void writeParams(JSONObject json)
			throws JSONException {
	}
}
