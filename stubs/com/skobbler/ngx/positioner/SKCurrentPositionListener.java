/*
 * Stand-in for the Skobbler maps SDK's position listener, which no registry serves.
 */
package com.skobbler.ngx.positioner;

public interface SKCurrentPositionListener {
    void onCurrentPositionUpdate(SKPosition currentPosition);
}
