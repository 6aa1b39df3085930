/*
 * Stand-in for the Skobbler maps SDK's point on the map view, in pixels, which no registry serves.
 */
package com.skobbler.ngx.map;

public class SKScreenPoint {
    private final float x;
    private final float y;

    public SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
