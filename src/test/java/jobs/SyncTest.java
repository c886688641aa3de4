/*
 * Runs SyncManager.processData on hand-built JSON shaped like the server's sync data, with a
 * ManagementServer serving files from TestSupport.dataDir. It then checks what the sync leaves
 * behind: database rows and their status, files under PlayerHelper.contentsDir and pluginsDir,
 * saved preferences, and the listener calls. sync() gives each run a new manager and blocks,
 * pumping the main looper, until onDone or the first onError arrives, so a test can assert right
 * after it. Some tests sync twice with edited data to see what a later sync removes or resets. The
 * last test also calls fetchRemote against the server to cover expiry and a token the server does
 * not know.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.FileRecord;
import app.db.model.PlaylistRecord;
import app.db.model.PluginRecord;
import app.db.model.ScheduleItem;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;
import app.sync.SyncManager;
import cloud.calderio.player.android.R;
import standin.ManagementServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Context app;
    private ManagementServer server;
    /**
     * errors is cleared before each sync but progress is not, so progress gathers messages from
     * every sync in a test.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<String> progress = new ArrayList<>();
    /**
     * Null while a sync runs; onDone sets it to the updated flag, so the boxed Boolean tells not
     * finished apart from finished without an update.
     */
    private Boolean done;

    private final SyncManager.SyncListener listener = new SyncManager.SyncListener() {
        @Override public void onReady() { }
        @Override public void onProgress(String message) { progress.add(message); }
        @Override public void onError(String message) { errors.add(message); }
        @Override public void onDone(boolean updated) { done = updated; }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    /**
     * Mode and item are set before processData, and an unknown mode fails with err_mode_unknown.
     * The wait ends on the first error as well as on completion, which is why the error tests look
     * only at errors.get(0).
     */
    private void sync(String mode, String item, JSONObject data) throws Exception {
        done = null;
        errors.clear();
        SyncManager manager = new SyncManager(app, listener);
        manager.mode = mode;
        manager.item = item;
        manager.processData(data, false);
        TestSupport.idleUntil(() -> done != null || !errors.isEmpty(), 10_000);
    }

    /**
     * Every action built here belongs to playlist pl1 (parent pl1, container playlist), with
     * duration 10, transition fade_in and modified 1; only hash, item, type and position vary.
     */
    private static JSONObject action(String hash, String item, String type, int position) throws Exception {
        return new JSONObject().put("hash", hash).put("item", item).put("type", type).put("position", position)
                .put("duration", 10).put("transition", "fade_in").put("modified", 1)
                .put("parent", "pl1").put("container", "playlist");
    }

    /**
     * md5 is the hash with m in front, so c1 gives mc1; modified is always 1.
     */
    private static JSONObject content(String hash, String name, String type, String url, long size) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("url", url).put("hash", hash)
                .put("md5", "m" + hash).put("size", size).put("modified", 1);
    }

    @Test
    public void playlistSyncInstallsMediaAndPluginThenResetsDroppedContent() throws Exception {
        // 4000 bytes from a Random seeded with 3 are the same on every run. They are written under
        // dataDir so the server can serve files/a.png and the test can compare the installed copy
        // byte for byte.
        byte[] png = new byte[4000];
        new Random(3).nextBytes(png);
        Files.write(new File(TestSupport.dataDir, "a.png").toPath(), png);
        File zip = new File(TestSupport.dataDir, "demo.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>demo</p>".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject plugin = new JSONObject().put("name", "Demo").put("package", "demo.plugin").put("version", "1")
                .put("zip", server.url("files/demo.zip")).put("hash", "p1").put("md5", "mp").put("size", zip.length())
                .put("modified", 1);
        // A copy of the plugin with its own hash and package but no modified key; after the sync
        // no record exists for p3.
        JSONObject pluginNoModified = new JSONObject(plugin.toString()).put("hash", "p3").put("package", "demo.three");
        pluginNoModified.remove("modified");
        // Three actions in pl1 point at image c1 served by the server, website c2 with size 0, and
        // plugin p1; the files list carries f1, for which no FileRecord is kept after a playlist
        // sync.
        JSONObject data = new JSONObject()
                .put("playlists", new JSONArray().put(new JSONObject().put("hash", "pl1").put("name", "Main")
                        .put("desc", "").put("modified", 1)))
                .put("actions", new JSONArray().put(action("a1", "c1", "content", 0))
                        .put(action("a2", "c2", "content", 1)).put(action("a3", "p1", "plugin", 2)))
                .put("contents", new JSONArray().put(content("c1", "a.png", "image", server.url("files/a.png"), png.length))
                        .put(content("c2", "Site", "website", "https://example.com/", 0)))
                .put("plugins", new JSONArray().put(plugin).put(pluginNoModified))
                .put("files", new JSONArray().put(new JSONObject().put("name", "a.png").put("type", "image")
                        .put("mime", "image/png").put("url", server.url("files/a.png")).put("source", "s").put("hash", "f1")
                        .put("md5", "mf")));

        sync("playlist", "pl1", data);

        assertEquals(Boolean.TRUE, done);
        assertTrue(progress.contains(app.getString(R.string.sync_processing_contents)));
        // The image is stored under its hash plus the extension of its name: hash c1 with name
        // a.png gives c1.png.
        assertArrayEquals(png, Files.readAllBytes(new File(PlayerHelper.contentsDir, "c1.png").toPath()));
        // The plugin zip is unpacked into a folder named after its package, here
        // demo.plugin/index.html.
        assertEquals("<p>demo</p>", new String(Files.readAllBytes(
                new File(PlayerHelper.pluginsDir, "demo.plugin/index.html").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, ContentItem.findByHash("c1").status);
        assertEquals(1, ContentItem.findByHash("c2").status);
        assertEquals(1, PluginRecord.findByHash("p1").status);
        assertEquals(1, PlaylistRecord.findByHash("pl1").status);
        // All three actions are active, and the screen item becomes pl1, the item this sync ran
        // for.
        assertEquals(3, ActionItem.loadActive().size());
        assertEquals("pl1", PreferenceStore.getScreenItem(app));
        assertNull(PluginRecord.findByHash("p3"));
        assertNull(FileRecord.findByHash("f1"));

        // A status-0 content row stamped 8 days ago (8 × 24 × 3600 × 1000 = 691,200,000 ms), with
        // a file on disk; the next sync deletes both.
        ContentItem old = ContentItem.fromJson(content("old", "old.png", "image", "u", 1));
        old.status = 0;
        old.stamp = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        old.insert();
        File oldFile = new File(PlayerHelper.contentsDir, "old.png");
        Files.write(oldFile.toPath(), new byte[1]);
        // Index 1 in each array holds a2 and c2, so removing them drops the website from the
        // playlist for the second sync.
        data.getJSONArray("actions").remove(1);
        data.getJSONArray("contents").remove(1);

        sync("playlist", "pl1", data);

        assertTrue(errors.isEmpty());
        // A content that is no longer used keeps its row but drops to status 0, while its action
        // row is deleted; c1 and its file stay.
        assertEquals(0, ContentItem.findByHash("c2").status);
        assertNull(ActionItem.findByHash("a2"));
        assertEquals(1, ContentItem.findByHash("c1").status);
        assertTrue(new File(PlayerHelper.contentsDir, "c1.png").exists());
        assertNull(ContentItem.findByHash("old"));
        assertFalse(oldFile.exists());
    }

    @Test
    public void pluginArchiveCutShortAfterIndexFailsTheInstall() throws Exception {
        // 40000 random bytes barely compress, so the rest.bin entry runs far past byte 20000,
        // while the small index.html entry fits before that point.
        byte[] rest = new byte[40000];
        new Random(5).nextBytes(rest);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>cut</p>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("rest.bin"));
            out.write(rest);
        }
        File zip = new File(TestSupport.dataDir, "cut.zip");
        // Keeps only the first 20000 bytes, which cuts rest.bin and the zip's trailing central
        // directory; size is read from the cut file, so it matches what the server sends.
        Files.write(zip.toPath(), Arrays.copyOf(bytes.toByteArray(), 20000));
        JSONObject data = new JSONObject()
                .put("playlists", new JSONArray().put(new JSONObject().put("hash", "pl1").put("name", "Main")
                        .put("desc", "").put("modified", 1)))
                .put("plugins", new JSONArray().put(new JSONObject().put("name", "Cut").put("package", "cut.plugin")
                        .put("version", "1").put("zip", server.url("files/cut.zip")).put("hash", "p2").put("md5", "mp")
                        .put("size", zip.length()).put("modified", 1)))
                .put("files", new JSONArray());

        sync("playlist", "pl1", data);

        // Exactly one sync_error is reported, and neither a plugin record nor a cut.plugin folder
        // remains, so the index.html that was already unpacked is not left behind.
        assertEquals(List.of(app.getString(R.string.sync_error)), errors);
        assertNull(PluginRecord.findByHash("p2"));
        assertFalse(new File(PlayerHelper.pluginsDir, "cut.plugin").exists());
    }

    @Test
    public void scheduleSyncStoresAndDeletesScheduleRows() throws Exception {
        JSONObject data = new JSONObject().put("playlists", new JSONArray())
                .put("plugins", new JSONArray()).put("files", new JSONArray())
                .put("schedules", new JSONArray().put(new JSONObject().put("hash", "s1").put("name", "Week")
                        .put("desc", "").put("modified", 1)));
        sync("schedule", "s1", data);
        assertEquals(1, ScheduleItem.findByHash("s1").status);

        // put replaces the schedules array, so the second sync lists only s2 and the s1 row is
        // deleted.
        data.put("schedules", new JSONArray().put(new JSONObject().put("hash", "s2").put("name", "Weekend")
                .put("desc", "").put("modified", 1)));
        sync("schedule", "s2", data);
        assertEquals(Boolean.TRUE, done);
        assertNull(ScheduleItem.findByHash("s1"));
        assertEquals(1, ScheduleItem.findByHash("s2").status);
    }

    @Test
    public void reportsErrorsForModeEmptyListExpiryAndLogout() throws Exception {
        // Each bad input ends in a single error: an unknown mode, a playlist or schedule with only
        // a hash, and a content sync with an empty contents list.
        sync("bogus", "x", new JSONObject());
        assertEquals(app.getString(R.string.err_mode_unknown), errors.get(0));
        sync("playlist", "x", new JSONObject().put("playlists", new JSONArray().put(new JSONObject().put("hash", "pl9"))));
        assertEquals(app.getString(R.string.err_playlist_invalid), errors.get(0));
        sync("schedule", "x", new JSONObject().put("schedules", new JSONArray().put(new JSONObject().put("hash", "s9"))));
        assertEquals(app.getString(R.string.err_schedule_invalid), errors.get(0));
        sync("content", "x", new JSONObject().put("contents", new JSONArray()));
        assertEquals(app.getString(R.string.err_media_none), errors.get(0));

        // pair() writes the pairing file and stores tokenFor(code), so fetchRemote reaches the
        // server as a paired screen. It reports licence_expired, and the expired flag cleared just
        // before is set again.
        String code = TestSupport.pair(app);
        PreferenceStore.setScreenExpired(app, false);
        errors.clear();
        SyncManager manager = new SyncManager(app, listener);
        manager.fetchRemote();
        TestSupport.idleUntil(() -> !errors.isEmpty(), 10_000);
        assertEquals(app.getString(R.string.licence_expired), errors.get(0));
        assertTrue(PreferenceStore.isScreenExpired(app));

        // With an unknown token and an empty activation code, the manager registers again and ends
        // with the device's code and tokenFor(code) saved; it still reports licence_expired.
        PreferenceStore.setToken(app, "unknown");
        PreferenceStore.setActivationCode(app, "");
        errors.clear();
        manager.retries = 3;
        manager.fetchRemote();
        TestSupport.idleUntil(() -> !errors.isEmpty(), 10_000);
        assertEquals(code, PreferenceStore.getActivationCode(app));
        assertEquals(ManagementServer.tokenFor(code), PreferenceStore.getToken(app));
        assertEquals(app.getString(R.string.licence_expired), errors.get(0));
    }
}
