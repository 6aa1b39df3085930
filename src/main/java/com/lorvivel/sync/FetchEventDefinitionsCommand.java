package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.sdk.object.EventDefinition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the locally stored event definitions with the server's list, then announces the result
 * by broadcast. Network is not required and failures are retried.
 */
public class FetchEventDefinitionsCommand extends Command {

    public FetchEventDefinitionsCommand(Service service, Intent intent) {
        super(service, intent);
    }

    public FetchEventDefinitionsCommand(Service service, JSONObject json) {
        super(service, json);
    }


    @Override
    public void execute() {
        String url = DataApiConfig.baseUrl+ "api/event_definitions/";

        final LorvivelRequest getEventsDefinitions = new LorvivelRequest(this.userSettings, Request.Method.GET, url, null, this.retryCount, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onSuccess(response);
            }

            public void onSuccess(final JSONObject response) {
                EventLogger.getInstance(FetchEventDefinitionsCommand.this.service).logRequestResult(url, Request.Method.GET, true);
                (new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        try {
                            EventDefinitionTable table = EventDefinitionTable.getInstance();
                            // The table is emptied before "items" is checked, so a response with
                            // no items or an empty array leaves no definitions stored.
                            table.clearTable(FetchEventDefinitionsCommand.this.getService());
                            JSONArray jsonArray = response.optJSONArray("items");
                            if (jsonArray == null || jsonArray.length() == 0) {
                                return null;
                            }

                            // A malformed item is skipped and the loop keeps going, so one bad
                            // entry does not drop the rest.
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                try {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    // only definitions in state 2 are stored
                                    if (item.optInt("state") == 2) {
                                        table.insertDefinition(EventDefinition.fromJson(item), FetchEventDefinitionsCommand.this.getService());
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            table.clearCache();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        // This runs after doInBackground returns, even after the early return or a
                        // caught exception. Listeners therefore always get both broadcasts on a
                        // successful response.
                        this.notifyUpdate(result);
                    }

                    protected void notifyUpdate(Void result) {
                        // UPDATE goes out first, then DONE carrying this package name. The error
                        // path sends only DONE.
                        FetchEventDefinitionsCommand.this.service.sendBroadcast(new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_UPDATE"));
                        Intent i = new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
                        i.putExtra("com.lorvivel.android.EXTRA_PACKAGE", FetchEventDefinitionsCommand.this.service.getPackageName());
                        FetchEventDefinitionsCommand.this.service.sendBroadcast(i);
                    }
                }).execute(new Void[0]);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // DONE is still broadcast after scheduling a retry, so a listener waiting for the
                // sync to end is not left waiting.
                FetchEventDefinitionsCommand.this.scheduleRetry(url, Request.Method.GET);
                Intent i = new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
                i.putExtra("com.lorvivel.android.EXTRA_PACKAGE", FetchEventDefinitionsCommand.this.service.getPackageName());
                FetchEventDefinitionsCommand.this.service.sendBroadcast(i);
            }
        });

        this.requestQueue.getQueue().add(getEventsDefinitions);
    }

    @Override
    public boolean isNetworkRequired() {
        return false;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public void onStart() {
    }

    public static void startCommand(Context context) {
        // LorvivelService receives the command id in EXTRA_COMMAND. The id must stay 25 to reach this
        // command.
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 25);
        context.startService(intent);
    }

    @Override
    protected void writeParams(JSONObject json) throws JSONException {

    }

    @Override
    public boolean isUrgent() {
        return false;
    }
}
