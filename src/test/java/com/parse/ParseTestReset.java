package com.parse;

/**
 * Reaches what Parse keeps package-private: its retry delay, and Parse.destroy, which undoes
 * Parse.initialize (run once per JVM) for the next test's Application.
 */
public final class ParseTestReset {
    public static void shortRetries() {
        ParseRequest.setDefaultInitialRetryDelay(50);
    }

    public static void reset() {
        // Its teardown needs the network-state permission, which Robolectric doesn't grant.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
