/*
 * Stand-in for the channel names of the Ratatouille event-detection engine (the maker's native
 * library, not served): the channels that RatatouilleTracker feeds. Rules in rat_config.json name
 * them the same way.
 */
package com.lorvivel.ratatouille.channels;

public enum RatatouilleChannelName {
    ActivityRecognition, Location, Charger, VisibleAccessPoints, Router, MobileSteps, Bluetooth
}
