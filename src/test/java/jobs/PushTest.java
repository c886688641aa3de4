/*
 * Feeds data messages into ServicePush and checks each side effect: the ServiceMain action it
 * starts, the values it saves in PreferenceStore and the EventBus codes it posts. Every read of
 * the shadow application's started-service queue consumes one intent, so assertions follow the
 * order in which starts happen. The token test hands the captured intent to a real ServiceMain
 * talking to a ManagementServer, to follow the token all the way to the server.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import cloud.calderio.player.android.background.ServiceMain;
import cloud.calderio.player.android.background.ServicePush;
import standin.ManagementServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.Posted posted = new TestSupport.Posted();
    private ServicePush push;
    private ServiceController<ServiceMain> main;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        EventBus.getDefault().register(posted);
        push = Robolectric.buildService(ServicePush.class).create().get();
    }

    @After
    public void tearDown() {
        // Only the token test creates main and server, so both are null in the other tests and
        // must be checked before cleanup.
        if (main != null) {
            main.destroy();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * The data map carries the event name, the stamp as a decimal string (4 becomes "4") and the
     * payload.
     */
    private void send(String event, long stamp, String data) {
        push.onMessageReceived(new RemoteMessage(Map.of("event", event, "stamp", String.valueOf(stamp), "data", data), null, null));
    }

    private String nextServiceAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Returns null when nothing is queued, which is how a test asserts that a command started
        // nothing.
        return intent == null ? null : intent.getAction();
    }

    @Test
    public void syncAndStateCommandsStartServiceInStampOrder() {
        send("sync", 1, "");
        assertEquals(PlayerHelper.ACTION_UPDATE, nextServiceAction());

        // State payloads map to actions: -1 restarts, 1 goes to standby and 0 reloads; only 1 and
        // 0 are checked as saved screen state.
        send("state", 2, "-1");
        assertEquals(PlayerHelper.ACTION_RESTART, nextServiceAction());
        send("state", 3, "1");
        assertEquals(PlayerHelper.ACTION_STANDBY, nextServiceAction());
        assertEquals(1, PreferenceStore.getScreenState(app));
        send("state", 4, "0");
        assertEquals(PlayerHelper.ACTION_RELOAD, nextServiceAction());
        assertEquals(0, PreferenceStore.getScreenState(app));

        // Stamp 4 equals the last accepted stamp and 3 is older, so both commands are dropped:
        // nothing starts, state stays 0 and the stored stamp stays 4.
        send("state", 4, "1");
        send("sync", 3, "");
        assertNull(nextServiceAction());
        assertEquals(0, PreferenceStore.getScreenState(app));
        assertEquals(4L, PreferenceStore.getScreenCommandStamp(app));
    }

    @Test
    public void settingCommandsStoreValuesAndNotify() {
        send("color", 1, "255");
        send("orientation", 2, "1");
        send("volume", 3, "50");
        send("interval", 4, "120");
        assertEquals(255L, PreferenceStore.getScreenColor(app));
        assertEquals(1, PreferenceStore.getScreenOrientation(app));
        assertEquals(50, PreferenceStore.getScreenVolume(app));
        assertEquals(120L, PreferenceStore.getPingTime(app));
        assertEquals(PlayerHelper.ACTION_TIMING, nextServiceAction());

        send("screenshot", 5, "shot");
        send("settings", 6, "open");
        // Six commands yield five codes, compared in order, so one command posts none; the
        // screenshot and settings commands add 215 and 216 at the end.
        assertEquals(List.of(101, 100, 103, 215, 216), posted.codes());

        // The return value tells whether the event name was recognised: false for an unknown name,
        // true for data with an empty JSON object.
        assertFalse(push.handleDataMessage(Map.of("event", "unknown", "stamp", "7", "data", "")));
        assertTrue(push.handleDataMessage(Map.of("event", "data", "stamp", "8", "data", "{}")));
    }

    @Test
    public void newTokenIsStoredAndSentToServer() throws Exception {
        push.onNewToken("tok");
        assertEquals("tok", PreferenceStore.getPushToken(app));
        // The token is saved but stays marked unsent until ServiceMain delivers it.
        assertFalse(PreferenceStore.isPushTokenSent(app));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PlayerHelper.ACTION_TOKEN, intent.getAction());

        server = TestSupport.startServer();
        String code = TestSupport.pair(app);

        // Starting ServiceMain with the intent that ServicePush queued runs the ACTION_TOKEN path
        // against the paired server; the wait polls the sent flag for up to 10 seconds.
        main = Robolectric.buildService(ServiceMain.class, intent).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> PreferenceStore.isPushTokenSent(app), 10_000);
        // The server keys each stored token by the pairing code that TestSupport.pair returned.
        assertEquals("tok", server.pushTokens().get(code));
    }
}
