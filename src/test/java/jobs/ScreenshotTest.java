/*
 * Checks the screenshot command end to end: code 215 on the EventBus makes the activity save a
 * JPEG, upload it to ManagementServer and report the result as a screenshot event over
 * ScreenSocket. The server runs before the activity is built, and the socket must be authorised
 * before any screenshot is requested. A second request, made after the pairing file is deleted,
 * must report failure and upload nothing.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.core.EventMessage;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import app.screen.core.ScreenSocket;
import cloud.calderio.player.android.R;
import cloud.calderio.player.android.activities.ActivityPlayer;
import standin.ManagementServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {

    private ManagementServer server;
    private ActivityController<ActivityPlayer> controller;
    private ActivityPlayer activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startServer();
        controller = Robolectric.buildActivity(ActivityPlayer.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The socket is shut down before the server so the client is not left holding a closed
        // connection.
        ScreenSocket.shutdown();
        server.shutdown();
        controller.pause().stop().destroy();
    }

    private JSONObject takeScreenshot() throws Exception {
        EventMessage.post(new EventMessage(215));
        shadowOf(Looper.getMainLooper()).idle();
        String event = activity.getString(R.string.event_screenshot);
        // Socket messages of other events are skipped; the loop returns the data of the first
        // screenshot event, and each wait is bounded at 10 seconds.
        while (true) {
            String text = server.awaitSocketMessage(10000);
            JSONObject message = new JSONObject(text);
            if (event.equals(message.getString("event"))) {
                return message.getJSONObject("data");
            }
        }
    }

    @Test
    public void screenshotIsSavedUploadedAndReported() throws Exception {
        File pairing = new File(TestSupport.dataDir, ManagementServer.PAIRING_FILE);
        TestSupport.pair(activity);
        // With pairing done and the socket address set, connect and wait up to 10 seconds for
        // authorisation before a screenshot is requested.
        PreferenceStore.setScreenSocket(activity, "wss://localhost:8443/screen/socket");
        ScreenSocket.connect(activity);
        TestSupport.idleUntil(() -> ScreenSocket.getInstance(activity).isAuthorized(), 10000);

        JSONObject data = takeScreenshot();
        byte[] jpeg = Files.readAllBytes(new File(PlayerHelper.screenshotsDir,
                activity.getString(R.string.screenshot_name)).toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertTrue(data.getBoolean("status"));
        // Exactly one upload exists, named as in the report, and its bytes equal the file saved
        // locally.
        assertEquals(server.uploads(), List.of(data.getString("file")));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(TestSupport.dataDir,
                ManagementServer.UPLOADS_DIR + "/" + data.getString("file")).toPath()));

        // Deleting the pairing file, which must have existed, makes the next upload fail.
        assertTrue(pairing.delete());
        data = takeScreenshot();
        assertFalse(data.getBoolean("status"));
        assertEquals(activity.getString(R.string.err_unable_to_upload_screenshot), data.getString("message"));
        // The failed attempt adds no upload, so the count stays at one.
        assertEquals(1, server.uploads().size());
    }
}
