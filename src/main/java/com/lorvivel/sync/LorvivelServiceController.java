package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

/**
 * Runs the command that a LorvivelService start intent names in its EXTRA_COMMAND.
 */
public class LorvivelServiceController {

    private final Service service;

    public LorvivelServiceController(Service service) {
        this.service = service;
    }

    /**
     * An intent without a known command code is ignored.
     */
    public void handleStartCommand(Intent intent, int flags, int startId) {
        Command command = CommandFactory.fromIntent(service, intent);
        if (command != null) {
            command.onStart();
            command.execute2();
        }
    }

    public void destroy() {
    }
}
