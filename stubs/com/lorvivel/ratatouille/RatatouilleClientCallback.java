/*
 * Stand-in for the callback of the Ratatouille event-detection engine (the maker's native library,
 * not served): what the host (RatatouilleTracker) does for the engine.
 */
package com.lorvivel.ratatouille;

public interface RatatouilleClientCallback {

    void logMessage(String log);

    void notifyStateChanged(RatatouilleResult ratatouilleResult);

    /** Names (RatatouilleChannelName.name()) of channels the engine wants fresh data for. */
    void requestChannels(String[] channels);

    void notifyEvent(RatatouilleEvent ratatouilleEvent);

    /** The user's known nodes (places, devices); null when there are none. */
    Node[] getNodes();

    /** A snapshot of the engine's state, handed back to the engine's constructor after a restart. */
    void persist(RatatouillePersistence ratatouillePersistence);

    /** Asks for a fresh exact location, which is to come back through the Location channel. */
    void requestGetExactLocation();
}
