/*
 * Adds a send gate for uploads that compares the time since the last send with two intervals from
 * Consts.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;

import org.json.JSONObject;

public abstract class ThrottledCommand extends Command {

    public ThrottledCommand(Service service, Intent intent) {
        super(service, intent);
    }

    public ThrottledCommand(Service service, JSONObject json) {
        super(service, json);
    }

    /**
     * Once the elapsed time reaches FORCED_UPLOAD_INTERVAL a send is always allowed; a
     * lastSentTime of 0 takes that path. Below it, sends within MIN_UPLOAD_INTERVAL are refused,
     * and later ones need both power and Wi-Fi. Each refusal goes through logRequest, which also
     * queues the command.
     */
    protected boolean isSendAllowed(long lastSentTime){
        long now = System.currentTimeMillis();
        long timeFromLastSend = now - lastSentTime;
        if (timeFromLastSend < Consts.FORCED_UPLOAD_INTERVAL){
            if (timeFromLastSend < Consts.MIN_UPLOAD_INTERVAL){
                super.logRequest(getClass().getSimpleName() + " - Not sending file : it was sent in the last 3 hours");
                return false;
            } else if (!NetworkUtils.isPluggedIn(service)) {
                super.logRequest(getClass().getSimpleName() + " - Not sending sensors : not connected to power");
                return false;
            } else if (!NetworkUtils.isWifiConnected(service)){
                super.logRequest(getClass().getSimpleName() + " - Not sending log : no wifi connection");
                return false;
            }
        }
        return true;
    }

}
