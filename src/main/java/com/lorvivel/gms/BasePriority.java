/*
 * Maps the accuracy levels a location request can use onto Play services LocationRequest priority
 * constants, behind a lazily created shared instance.
 */
package com.lorvivel.gms;

import com.google.android.gms.location.LocationRequest;

/**
 * The accuracy levels a location request can ask for, and the Play services priority of each.
 */
public class BasePriority {

    /**
     * getValue returns the LocationRequest constant of the same name, e.g. PRIORITY_LOW_POWER
     * gives LocationRequest.PRIORITY_LOW_POWER.
     */
    public enum PriorityLevel {
        PRIORITY_HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY),
        PRIORITY_BALANCED_POWER_ACCURACY(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
        PRIORITY_LOW_POWER(LocationRequest.PRIORITY_LOW_POWER),
        PRIORITY_NO_POWER(LocationRequest.PRIORITY_NO_POWER);

        private final int value;

        PriorityLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static BasePriority instance;

    /**
     * Synchronized so two threads asking at once cannot each create an instance.
     */
    public static synchronized BasePriority getInstance() {
        if (instance == null) {
            instance = new BasePriority();
        }
        return instance;
    }

    /**
     * Returns the given level unchanged.
     */
    public PriorityLevel forLevel(PriorityLevel level) {
        return level;
    }
}
