/*
 * Holds a device event's technical name, its readable name and its arguments.
 */
package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * Something a device reports.
 */
public class DeviceEvent {
    public String techName;
    public String humanName;
    public ArrayList<ActionArgument> args = new ArrayList<>();
}
