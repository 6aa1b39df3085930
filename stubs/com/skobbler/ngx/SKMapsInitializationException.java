/*
 * Stand-in for the Skobbler maps SDK's exception for a call made before the SDK is initialised,
 * which no registry serves.
 */
package com.skobbler.ngx;

public class SKMapsInitializationException extends Exception {
    public SKMapsInitializationException(String message) {
        super(message);
    }
}
