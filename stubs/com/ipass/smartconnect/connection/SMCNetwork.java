/*
 * Stand-in for the iPass SmartConnect SDK's network type (Wi-Fi or mobile), which no registry serves.
 */
package com.ipass.smartconnect.connection;

public abstract class SMCNetwork {
}
