package com.lorvivel.sync;

import android.app.Service;
import android.os.Binder;

/**
 * What LorvivelService hands to the apps that bind to it.
 */
public class LorvivelServiceBinder extends Binder {

    protected final Service service;

    public LorvivelServiceBinder(Service service) {
        this.service = service;
    }
}
