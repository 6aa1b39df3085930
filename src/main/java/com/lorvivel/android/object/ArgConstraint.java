package com.lorvivel.android.object;

/**
 * A constraint on an argument of a device action, event or trigger, e.g. "between" 1 and 10.
 */
public class ArgConstraint {
    public String operator;
    public String firstValue;
    public String secondValue;
}
