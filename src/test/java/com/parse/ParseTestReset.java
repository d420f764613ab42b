/*
 * Test helper placed in the com.parse package so it can call Parse internals that aren't public.
 * Tests call shortRetries and failRequestsTo while setting up and reset after each test. That
 * leaves the next test free to initialize Parse again.
 */
package com.parse;

import java.io.IOException;

/**
 * Reaches what Parse keeps package-private: its retry delay, its HTTP client, and Parse.destroy,
 * which undoes Parse.initialize (run once per JVM) for the next test's Application.
 */
public final class ParseTestReset {
    public static void shortRetries() {
        // A 50 ms initial retry delay makes a request that keeps failing run through its retries
        // sooner.
        ParseRequest.setDefaultInitialRetryDelay(50);
    }

    public static void reset() {
        // Its teardown needs the network-state permission, which Robolectric doesn't grant.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }

    /** Fails the app's requests to URLs that contain the text, as a lost connection does. */
    public static void failRequestsTo(String urlPart) {
        // The interceptor sees every request from the REST client. A matching URL throws before
        // the request is sent, while others go on unchanged through chain.proceed.
        ParsePlugins.get().restClient().addExternalInterceptor(chain -> {
            if (chain.getRequest().getUrl().contains(urlPart)) {
                throw new IOException("connection lost");
            }
            return chain.proceed(chain.getRequest());
        });
    }
}
