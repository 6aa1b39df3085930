package com.lorvivel.resources.sensors;

/**
 * The phone's sensors whose being off the SDK reports; the ordinal travels in intents.
 */
public enum SensorType {
    wifi,
    network,
    location,
    bluetooth
}
