/*
 * Stand-in for the Skobbler maps SDK's entry point (com.skobbler.ngx.SKMaps), which no registry
 * serves. Initialisation makes the maps folder under the app's files and reports success.
 */
package com.skobbler.ngx;

import android.app.Application;

import java.io.File;

public class SKMaps {
    private static final SKMaps INSTANCE = new SKMaps();
    private boolean initialized;
    private File mapsPath;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public boolean isSKMapsInitialized() {
        return initialized;
    }

    public void initializeSKMaps(Application application, SKMapsInitializationListener listener) {
        mapsPath = new File(application.getFilesDir(), "SKMaps");
        initialized = mapsPath.isDirectory() || mapsPath.mkdirs();
        listener.onLibraryInitialized(initialized);
    }
}
