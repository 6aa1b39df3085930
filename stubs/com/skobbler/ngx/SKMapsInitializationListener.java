/*
 * Stand-in for the Skobbler maps SDK's initialisation callback, which no registry serves.
 */
package com.skobbler.ngx;

public interface SKMapsInitializationListener {
    void onLibraryInitialized(boolean isSuccessful);
}
