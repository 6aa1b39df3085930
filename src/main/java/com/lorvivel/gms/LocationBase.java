package com.lorvivel.gms;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

/**
 * Base of the Play services location clients: the context, the owner that gets the connection
 * and the fixes, and the id that names the client.
 */
public abstract class LocationBase {

    protected Context context;
    protected ManagerConfig config;
    protected String classId;

    public LocationBase(Context context, ManagerConfig config, String classId) {
        this.context = context;
        this.config = config;
        this.classId = classId;
    }

    protected void handleConnected(Bundle connectionHint) {
        config.onConnected(connectionHint);
    }

    protected void handleLocation(Location location) {
        config.onLocationChanged(location);
    }
}
