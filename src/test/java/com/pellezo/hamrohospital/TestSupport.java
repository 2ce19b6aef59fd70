package com.pellezo.hamrohospital;

import android.os.Looper;
import android.widget.SearchView;

import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement server the tests talk to, and runs the main looper while the app's
 * background requests finish.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the server on the port of the hamrohospital.server setting, once per JVM. */
    public static void startServer() {
        String address = System.getProperty("hamrohospital.server", "http://127.0.0.1:8089");
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        try {
            ReplacementServer.start(port);
        } catch (RuntimeException alreadyRunning) {
            // Another sandbox's copy of the server holds the port and answers the same way.
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Submits two queries, the first one's request still running (an empty second one clears the
     * search), then runs the held requests in turn.
     */
    public static void searchTwice(SearchView bar, String first, String second) {
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        try {
            bar.setQuery(first, true);
            bar.setQuery(second, true);
            while (requests.runNext()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
