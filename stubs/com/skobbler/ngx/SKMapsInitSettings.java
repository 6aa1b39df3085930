/*
 * Stand-in for the Skobbler maps SDK's initialisation settings, which no registry serves: the maps
 * path, the folder (ending with a separator) where offline maps are kept.
 */
package com.skobbler.ngx;

public class SKMapsInitSettings {
    private String mapsPath;

    public String getMapsPath() {
        return mapsPath;
    }

    public void setMapsPath(String mapsPath) {
        this.mapsPath = mapsPath;
    }
}
