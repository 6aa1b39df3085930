package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * A condition on a device's state that can start a rule, with the operators it accepts.
 */
public class DeviceTrigger {
    public String techName;
    public String humanName;
    public ArrayList<String> operators = new ArrayList<>();
    public ArrayList<ActionArgument> args = new ArrayList<>();
}
