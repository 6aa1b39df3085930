/*
 * Stand-in for the Skobbler maps SDK's map settings, which no registry serves: whether the current
 * position is drawn.
 */
package com.skobbler.ngx.map;

public class SKMapSettings {
    private final SKMapSurfaceView map;
    private boolean currentPositionShown;

    SKMapSettings(SKMapSurfaceView map) {
        this.map = map;
    }

    public void setCurrentPositionShown(boolean shown) {
        currentPositionShown = shown;
        map.postInvalidate();
    }

    public boolean isCurrentPositionShown() {
        return currentPositionShown;
    }
}
