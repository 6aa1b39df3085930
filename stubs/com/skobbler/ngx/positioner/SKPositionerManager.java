/*
 * Stand-in for the Skobbler maps SDK's positioner, which no registry serves: it keeps the last GPS
 * position reported to it, where the map centres on the current position.
 */
package com.skobbler.ngx.positioner;

public class SKPositionerManager {
    private static final SKPositionerManager INSTANCE = new SKPositionerManager();
    private volatile SKPosition currentGPSPosition;

    public static SKPositionerManager getInstance() {
        return INSTANCE;
    }

    public void reportNewGPSPosition(SKPosition position) {
        currentGPSPosition = position;
    }

    public SKPosition getCurrentGPSPosition() {
        return currentGPSPosition;
    }
}
