package com.lorvivel.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lorvivel.android.database.NetworkPendingCommandsTable;

/**
 * Runs the command that a LorvivelService start intent names in its EXTRA_COMMAND. A command that
 * needs the network while there is none waits in the pending table, and the pending commands run
 * again (RetryPendingCommands, code 39) as soon as a network is connected.
 */
public class LorvivelServiceController {

    private final Service service;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isNetworkConnected(service)) {
                LorvivelManager.startCommand(service, 39);
            }
        }
    };

    public LorvivelServiceController(Service service) {
        this.service = service;
        service.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * An intent without a known command code is ignored.
     */
    public void handleStartCommand(Intent intent, int flags, int startId) {
        Command command = CommandFactory.fromIntent(service, intent);
        if (command == null) {
            return;
        }
        if (command.isNetworkRequired() && !NetworkUtils.isNetworkConnected(service)) {
            if (command.isRetryable()) {
                NetworkPendingCommandsTable.getInstance().addCommand(command);
            }
            return;
        }
        command.onStart();
        command.execute();
    }

    public void destroy() {
        service.unregisterReceiver(networkReceiver);
    }
}
