package com.melnobex.marley;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

/** Shared by the tests: a session, the server on the port the build points the app at, waiting. */
final class TestSupport {
    static final String SESSION = "{\"token\":\"tok-1\",\"person_id\":\"7\",\"name\":\"Ana O'Neil\"}";

    private TestSupport() {}

    /** A session saved as LoginActivity saves it; none when session is null. */
    static AppPreferences prefs(String session) {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.clearSession();
        if (session != null) {
            prefs.saveSession(session, true);
        }
        return prefs;
    }

    static MockWebServer startServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 18733);
        return server;
    }

    /** Runs the main looper until the condition holds, for work that ends on another thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
