package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * An argument of a device action, event or trigger, with its constraints.
 */
public class ActionArgument {
    public String arg;
    public String type;
    public ArrayList<ArgConstraint> constraints = new ArrayList<>();
}
