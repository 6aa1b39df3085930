package com.lorvivel.standalonesdk.events;

/**
 * The host app's handler of the events that reach it as pushes.
 */
public interface LorvivelEventCallBack {
    void lorvivelEventDetected(LorvivelEvent event);
}
