/*
 * Exercises event logging, event upload, the management socket and the periodic tick against a
 * local ManagementServer that records what it receives. Each test resets shared state, starts the
 * server and pairs the app with it. Logged events are then read back from the events table and
 * from the server's lists. Uploads and socket work run off the test thread, so the tests wait with
 * TestSupport.idleUntil. EventReporter, ScreenSocket and the server are shared singletons or
 * statics, which is why setUp and tearDown both call reset.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppConfig;
import app.core.EventMessage;
import app.db.model.EventRecord;
import app.screen.core.EventReporter;
import app.screen.core.PeriodicTasks;
import app.screen.core.PreferenceStore;
import app.screen.core.ScreenSocket;
import cloud.calderio.player.android.activities.ActivityPlayer;
import standin.ManagementServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startServer();
        TestSupport.pair(app);
    }

    @After
    public void tearDown() throws Exception {
        // State is reset before the server shuts down, so nothing is still using the server when
        // it goes away.
        TestSupport.reset();
        server.shutdown();
    }

    private static List<EventRecord> stored() {
        // Ordering by _id returns rows in insertion order, which the tests compare with the order
        // in which events were logged.
        Cursor cursor = AppConfig.database.query("events", null, null, null, null, null, "_id ASC");
        return EventRecord.fromCursorList(cursor);
    }

    private static void log(String data) {
        // Logs a ScreenMessage event with the given data.
        EventReporter.logEvent(RuntimeEnvironment.getApplication(), EventReporter.EventType.ScreenMessage, null, data);
    }

    @Test
    public void loggedEventIsUploadedAndDeletedByTag() throws Exception {
        log("first");
        List<EventRecord> rows = stored();
        assertEquals(1, rows.size());
        // A logged event is stored first, under its label SCREEN_MESSAGE rather than under the
        // enum name.
        assertEquals("SCREEN_MESSAGE", rows.get(0).name);

        EventReporter.getInstance(app).uploadPending();
        // The upload runs in the background, so the test waits until the row is gone and uploading
        // has turned false.
        TestSupport.idleUntil(() -> stored().isEmpty() && !EventReporter.getInstance(app).uploading, 10000);

        assertEquals(1, server.events().size());
        assertEquals("SCREEN_MESSAGE", server.events().get(0).get("name"));
        // The server receives the same tag that the row was stored with; the upload deletes the
        // row by that tag.
        assertEquals(rows.get(0).tag, server.events().get(0).get("tag"));
        assertEquals("first", server.events().get(0).get("data"));
    }

    @Test
    public void failedUploadCountsRetryAndSpentRecordIsPurged() throws Exception {
        // This row is created already at six retries, so uploadPending drops it instead of sending
        // it.
        EventRecord spent = new EventRecord();
        spent.name = "SCREEN_MESSAGE";
        spent.tag = "spent";
        spent.boot = 0;
        spent.retries = 6;
        spent.insert();
        log("kept");
        // An unknown token makes the server refuse the upload, so the remaining row has to survive
        // with its retry count raised.
        PreferenceStore.setToken(app, "unknown");
        EventReporter reporter = EventReporter.getInstance(app);

        reporter.uploadPending();
        // The spent row is already gone when the call returns, before any idling, so the purge
        // runs before the upload itself.
        assertEquals(1, stored().size());
        assertEquals("kept", stored().get(0).data);

        reporter.uploadPending();
        TestSupport.idleUntil(() -> !reporter.uploading, 10000);
        assertTrue(server.events().isEmpty());
        assertEquals(1, stored().size());
        // One refused upload leaves the row with exactly one retry and sends nothing.
        assertEquals(1, stored().get(0).retries);
    }

    @Test
    public void eventsSentOnAuthorizedSocketKeepTheirOwnRowsUntilFlushed() throws Exception {
        // The server's https URL becomes a wss URL for the socket.
        PreferenceStore.setScreenSocket(app, server.url("screen/socket").replace("https:", "wss:"));
        ScreenSocket.connect(app);
        TestSupport.idleUntil(() -> ScreenSocket.getInstance(app).isAuthorized(), 10000);
        EventReporter.EventType[] types = {EventReporter.EventType.ScreenMessage,
                EventReporter.EventType.PlayStart, EventReporter.EventType.SyncDone};

        for (int i = 0; i < types.length; i++) {
            EventReporter.logEvent(app, types[i], null, "live" + i);
            // Each event is sent live over the socket as event.screen, with the name and data
            // inside data.
            JSONObject message = new JSONObject(server.awaitSocketMessage(10000));
            assertEquals("event.screen", message.getString("event"));
            assertEquals(types[i].getLabel(), message.getJSONObject("data").getString("name"));
            assertEquals("live" + i, message.getJSONObject("data").getString("data"));
            // Advancing the main looper runs any main-thread work left by the send before the next
            // event is logged.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        List<EventRecord> rows = stored();
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i].getLabel(), rows.get(i).name);
            // Sending an event on the socket still keeps its row, with one retry counted, until an
            // upload removes it.
            assertEquals(1, rows.get(i).retries);
        }

        for (int i = 0; i < types.length; i++) {
            final int uploaded = i + 1;
            // Each uploadPending call sends one row, oldest first, and deletes it. After call i+1
            // the server holds i+1 events and the table holds three minus i+1 rows.
            EventReporter.getInstance(app).uploadPending();
            TestSupport.idleUntil(() -> server.events().size() == uploaded && !EventReporter.getInstance(app).uploading, 10000);
            assertEquals(types[i].getLabel(), server.events().get(i).get("name"));
            assertEquals("live" + i, server.events().get(i).get("data"));
            assertEquals(types.length - uploaded, stored().size());
        }
    }

    @Test
    public void thirtyTicksPingFlushAndReconnect() throws Exception {
        log("queued");
        PreferenceStore.setScreenSocket(app, server.url("screen/socket").replace("https:", "wss:"));
        TestSupport.Posted posted = new TestSupport.Posted();
        EventMessage.register(posted);
        PeriodicTasks tasks = new PeriodicTasks(app);

        // Ticks 1 to 29 must do nothing visible: no 210 code, no activity start, no upload and no
        // socket.
        for (int i = 0; i < 29; i++) {
            tasks.runTasks();
        }
        assertFalse(posted.codes().contains(210));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(EventReporter.getInstance(app).uploading);
        assertTrue(server.events().isEmpty());
        assertNull(ScreenSocket.getInstance(app).webSocket);
        // The 30th tick posts 210, brings ActivityPlayer to the front, uploads the queued row and
        // opens the socket.
        tasks.runTasks();

        assertTrue(posted.codes().contains(210));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), started.getComponent().getClassName());
        TestSupport.idleUntil(() -> server.events().size() == 1 && stored().isEmpty(), 10000);
        TestSupport.idleUntil(() -> ScreenSocket.getInstance(app).isAuthorized(), 10000);

        // In screen app mode the 210 code still goes out every 30 ticks, but the player is no
        // longer started.
        PreferenceStore.setScreenAppMode(app, true);
        posted.list.clear();
        for (int i = 0; i < 30; i++) {
            tasks.runTasks();
        }
        assertTrue(posted.codes().contains(210));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void screenTimeCountsDownToExpiry() {
        PreferenceStore.setScreenExpired(app, false);
        // Each tick takes one second off the counter. From 2, the first tick leaves 1 and the
        // screen not expired; the second tick reaches 0 and marks the screen expired.
        PreferenceStore.setScreenSeconds(app, 2);
        PeriodicTasks tasks = new PeriodicTasks(app);

        tasks.runTasks();
        assertEquals(1, PreferenceStore.getScreenSeconds(app));
        assertFalse(PreferenceStore.isScreenExpired(app));

        tasks.runTasks();
        assertTrue(PreferenceStore.isScreenExpired(app));
    }
}
