package com.fenbelio.adwell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Server;

/** Starts the server stand-in for the tests and waits on the app's background work. */
final class StandIn {
    private static Server sServer;

    static synchronized Server start() throws IOException {
        if (sServer == null) {
            sServer = new Server(Paths.get("stubs/server/catalogue.json"));
            try {
                sServer.start(80);
            } catch (BindException e) {
                // Another sandbox of this run already serves the same catalogue on this port.
            }
        }
        return sServer;
    }

    /** Takes the stand-in off line; the next start() brings up a new one. */
    static synchronized void stop() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** Runs the main looper, its clock going on as the wall clock does, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
