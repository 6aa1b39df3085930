package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * Something a device can be told to do.
 */
public class DeviceAction {
    public String action;
    public String human;
    public ArrayList<ActionArgument> args = new ArrayList<>();
}
