/*
 * Stand-in for the iPass SmartConnect SDK's connection manager interface, which no registry serves:
 * the members the app calls.
 */
package com.ipass.smartconnect.connection;

public interface ISMCConnectionManager {
    void enableAutoConnect(boolean enable);
}
