package com.lorvivel.gms;

import android.os.Bundle;

/**
 * Told when a Play services client has connected.
 */
public interface GmsListener {

    void onConnected(Bundle connectionHint);
}
