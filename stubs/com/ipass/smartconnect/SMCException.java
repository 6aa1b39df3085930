/*
 * Stand-in for the iPass SmartConnect SDK's checked exception, which no registry serves.
 */
package com.ipass.smartconnect;

public class SMCException extends Exception {
    public SMCException(String message) {
        super(message);
    }
}
