package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command that does nothing when executed.
 */
public class LorvivelStarter extends Command {

    public LorvivelStarter(Service service, Intent intent) {
        super(service, intent);
    }

    public LorvivelStarter(Service service, JSONObject json) {
        super(service, json);
    }


    @Override
    public synchronized void onStart() {
    }

    @Override
    public boolean isNetworkRequired() {
        return false;
    }

    /**
     * Not retryable but urgent. execute is empty, so running it has no effect.
     */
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

    /**
     * Does nothing. Unlike other commands, it does not start LorvivelService.
     */
    public static void startCommand(Context activity) {
    }

    @Override
    protected void writeParams(JSONObject json) throws JSONException {
    }
}
