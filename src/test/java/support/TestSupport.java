/*
 * Fixtures for the jobs tests: starting a ManagementServer over a fresh temporary directory,
 * writing the pairing file that lists this device's code, storing the matching token, collecting
 * EventMessages from the default bus, and clearing static state between tests. The order matters.
 * Tests call reset() first, then register any Posted on the new default bus, then start a server
 * if they need one. writePairing and pair need startServer() to have set dataDir.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.core.EventMessage;
import app.screen.core.EventReporter;
import app.screen.core.PreferenceStore;
import app.screen.core.ScreenSocket;
import cloud.calderio.player.android.background.ServiceMain;
import host.HostApp;
import screen.player.ScreenActivity;
import standin.ManagementServer;

/**
 * Shared by the tests: Robolectric keeps static state from one test to the next in its sandbox, so
 * each test starts from reset(); and network callbacks arrive on other threads, so tests wait with
 * idleUntil.
 */
public final class TestSupport {

    /**
     * ServiceMainTest also binds a plain unanswering socket on this port, so the number is shared
     * between the server and that test.
     */
    public static final int SERVER_PORT = 8443;

    /** The data directory of the server startServer() last started. */
    public static File dataDir;

    /** Collects the EventMessages posted on the bus it is registered with. */
    public static class Posted {
        public final List<EventMessage> list = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(EventMessage message) {
            list.add(message);
        }

        public List<Integer> codes() {
            return list.stream().map(m -> m.code).collect(Collectors.toList());
        }

        public long count(int code) {
            return list.stream().filter(m -> m.code == code).count();
        }

        /**
         * Scans the whole list and keeps the latest match. It returns null when the code was never
         * posted, so a caller reading .message then throws NullPointerException.
         */
        public EventMessage last(int code) {
            EventMessage found = null;
            for (EventMessage m : list) {
                if (m.code == code) {
                    found = m;
                }
            }
            return found;
        }
    }

    private TestSupport() {
    }

    /** Clears the process-wide state a previous test may have left behind. */
    public static void reset() throws Exception {
        ScreenSocket.shutdown();
        ScreenSocket.instance = null;
        EventReporter.instance = null;
        ServiceMain.syncManager = null;
        ScreenActivity.visible = false;
        // EventBus keeps its default bus in the private static field defaultInstance. Setting it
        // to null makes the next getDefault() build a new bus with no subscribers left from
        // earlier tests, and this depends on that field name.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Starts the stand-in server on the port app_domain names, over a fresh data directory (dataDir). */
    public static ManagementServer startServer() throws Exception {
        // A new temporary directory on every call, so files and a pairing file from one test never
        // show up in the next.
        dataDir = Files.createTempDirectory("standin").toFile();
        ManagementServer server = new ManagementServer(dataDir);
        server.start(SERVER_PORT);
        return server;
    }

    /** Lists this device's activation code in dataDir's pairing file, as an operator would; returns the code. */
    public static String writePairing() throws Exception {
        String code = ManagementServer.codeFor(HostApp.DEVICE_ID);
        // Overwrites the pairing file with a single line holding the code.
        Files.writeString(new File(dataDir, ManagementServer.PAIRING_FILE).toPath(), code + "\n");
        return code;
    }

    /** Pairs the screen with the server startServer() started: writePairing() and the token it earns. */
    public static String pair(Context context) throws Exception {
        String code = writePairing();
        PreferenceStore.setToken(context, ManagementServer.tokenFor(code));
        return code;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The condition is checked after each idle and before the deadline test, so a condition
        // met on the last round still passes. Between rounds the thread sleeps 20 ms to let
        // background threads post; a 10_000 ms timeout allows about 500 rounds.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
