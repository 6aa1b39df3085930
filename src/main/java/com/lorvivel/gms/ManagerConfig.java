package com.lorvivel.gms;

import android.location.Location;
import android.os.Bundle;

/**
 * What a location client reports to the command that owns it: the Play services connection and
 * each fix.
 */
public interface ManagerConfig {

    void onConnected(Bundle connectionHint);

    void onLocationChanged(Location location);
}
