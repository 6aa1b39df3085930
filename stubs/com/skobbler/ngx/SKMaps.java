/*
 * Stand-in for the Skobbler maps SDK's entry point (com.skobbler.ngx.SKMaps), which no registry
 * serves. Initialisation makes the maps folder under the app's files and reports success; its
 * settings give that folder (the maps path) to the app.
 */
package com.skobbler.ngx;

import android.app.Application;

import java.io.File;

public class SKMaps {
    private static final SKMaps INSTANCE = new SKMaps();
    private boolean initialized;
    private File mapsPath;
    private final SKMapsInitSettings initSettings = new SKMapsInitSettings();

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public boolean isSKMapsInitialized() {
        return initialized;
    }

    public void initializeSKMaps(Application application, SKMapsInitializationListener listener) {
        mapsPath = new File(application.getFilesDir(), "SKMaps");
        initialized = mapsPath.isDirectory() || mapsPath.mkdirs();
        initSettings.setMapsPath(mapsPath.getAbsolutePath() + File.separator);
        listener.onLibraryInitialized(initialized);
    }

    public SKMapsInitSettings getMapInitSettings() {
        return initSettings;
    }
}
