/*
 * Stand-in for the Skobbler maps SDK's position fix, which no registry serves.
 */
package com.skobbler.ngx.positioner;

import com.skobbler.ngx.SKCoordinate;

public class SKPosition {
    private final SKCoordinate coordinate;

    public SKPosition(SKCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public SKCoordinate getCoordinate() {
        return coordinate;
    }
}
