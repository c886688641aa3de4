package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;

import app.screen.core.EventReporter;
import app.screen.core.ScreenSocket;
import cloud.calderio.player.android.background.ServiceMain;
import screen.player.ScreenActivity;
import standin.ManagementServer;

/**
 * Shared by the tests: Robolectric keeps static state from one test to the next in its sandbox, so
 * each test starts from reset(); and network callbacks arrive on other threads, so tests wait with
 * idleUntil.
 */
public final class TestSupport {

    public static final int SERVER_PORT = 8443;

    private TestSupport() {
    }

    /** Clears the process-wide state a previous test may have left behind. */
    public static void reset() throws Exception {
        ScreenSocket.shutdown();
        ScreenSocket.instance = null;
        EventReporter.instance = null;
        ServiceMain.player = null;
        ScreenActivity.visible = false;
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Starts the stand-in server on the port app_domain names, over a fresh data directory. */
    public static ManagementServer startServer() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        ManagementServer server = new ManagementServer(dir);
        server.start(SERVER_PORT);
        return server;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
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
