package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.DeviceTable;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.resources.device.Device;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the device list and replaces the local device table with it. Needs network and auth.
 */
public class FetchDevicesCommand extends Command {
	
	public FetchDevicesCommand(Service service, Intent intent) {
		super(service, intent);
	}

    public FetchDevicesCommand(Service service, JSONObject json) {
        super(service, json);
    }


    @Override
	public void execute() {
		String url = DataApiConfig.baseUrl+ "api/devices.json";
		final LorvivelRequest devicesRequest = new LorvivelRequest(this.userSettings, Request.Method.GET, url, null, this.retryCount, new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						onSuccess(response);
					}

					public void onSuccess(final JSONObject response) {
						EventLogger.getInstance(FetchDevicesCommand.this.service).logRequestResult(url, Request.Method.GET, true);
						(new AsyncTask<Void, Void, Void>() {
							protected Void doInBackground(Void... params) {
								// Every device is parsed before the table is cleared. A parse
								// failure throws before clearTable, so the old rows stay.
								ArrayList<Device> devices = new ArrayList<>();
								try {
									JSONArray devicesJson = response.getJSONArray("devices");

									int i = 0;
									while(i < devicesJson.length()) {
										devices.add(Device.fromJson(devicesJson.getJSONObject(i)));
										++i;
									}

									// If saveDevice throws partway through, the table keeps only
									// the devices saved before the failure.
									DeviceTable.getInstance().clearTable(getService());
									Iterator<Device> iterator = devices.iterator();

									while(iterator.hasNext()) {
										Device device = iterator.next();
										DeviceTable.getInstance().saveDevice(getService(), device);
									}

								} catch (Exception ex) {
									ex.printStackTrace();
								}

								return null;
							}
						}).execute(new Void[0]);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError volleyError) {
						// Failure only schedules a retry. Nothing is broadcast and the table is
						// left as it was.
						scheduleRetry(url, Request.Method.GET);
					}
				});
		devicesRequest.setRequiresAuth(true);
		this.requestQueue.getQueue().add(devicesRequest);
	}


    @Override
    public boolean isNetworkRequired() {
        return true;
    }


    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public void onStart() {
    }

    @Override
    protected void writeParams(JSONObject json) throws JSONException {

    }

    public static void startCommand(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        // LorvivelService receives the command id in EXTRA_COMMAND. The id must stay 12 to reach this
        // command.
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 12);
        context.startService(intent);
    }

    @Override
    public boolean isUrgent() {
        return false;
    }
}
