package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.model.ActionItem;
import app.db.model.FileRecord;
import app.db.model.PluginRecord;
import app.screen.core.LocalFileServer;
import app.screen.core.PlayerHelper;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LocalFileServerTest {

    private LocalFileServer server;
    private File pluginDir;
    private byte[] big;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Context app = RuntimeEnvironment.getApplication();
        PluginRecord plugin = new PluginRecord();
        plugin.packageName = "demo.plugin";
        plugin.hash = "p1";
        plugin.status = 1;
        plugin.insert();
        ActionItem action = new ActionItem();
        action.hash = "a1";
        action.type = "plugin";
        action.item = "p1";
        action.status = 1;
        // Action a1 has type plugin and item p1, so /action/a1/... resolves to the same folder as
        // /plugin/p1/....
        action.insert();
        FileRecord settings = new FileRecord();
        settings.hash = "f1";
        settings.name = "settings";
        settings.source = "a1";
        settings.type = "action";
        settings.data = "{\"x\":1}";
        settings.status = 1;
        settings.insert();
        pluginDir = new File(PlayerHelper.pluginsDir, "demo.plugin");
        pluginDir.mkdirs();
        Files.write(new File(pluginDir, "index.html").toPath(), "<p>demo</p>".getBytes(StandardCharsets.UTF_8));
        // The fixed seed 7 gives the same 153600 bytes on every run.
        big = new byte[150 * 1024];
        new Random(7).nextBytes(big);
        Files.write(new File(pluginDir, "big.bin").toPath(), big);
        server = LocalFileServer.startServer(app);
    }

    @After
    public void tearDown() {
        LocalFileServer.stopServer(server);
    }

    private static HttpURLConnection open(String method, String path, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1560" + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        // Headers come in name and value pairs, so an odd trailing name without a value would fail
        // here.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        return c;
    }

    private static HttpURLConnection post(String path, byte[] body) throws Exception {
        HttpURLConnection c = open("POST", path);
        c.setDoOutput(true);
        // A fixed length sends a Content-Length header instead of a chunked body.
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        // HttpURLConnection throws from getInputStream for error codes, so those codes are read
        // from getErrorStream, which may be null when there is no body.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }

    private static String text(HttpURLConnection c) throws Exception {
        return new String(body(c), StandardCharsets.UTF_8);
    }

    @Test
    public void servesPluginFilesAndActionSettings() throws Exception {
        // The plugin is found by the hash in the path, not by its package name.
        HttpURLConnection c = open("GET", "/plugin/p1/index.html");
        assertEquals(200, c.getResponseCode());
        assertEquals("<p>demo</p>", text(c));
        c = open("GET", "/action/a1/index.html");
        assertEquals(200, c.getResponseCode());
        assertEquals("<p>demo</p>", text(c));

        // Settings are served from the file record's stored data, not from the plugin folder.
        assertEquals("{\"x\":1}", text(open("GET", "/action/a1/settings")));
        c = post("/action/a1/settings", "{\"x\":2}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        // A POST replaces the stored settings and echoes the new value back, and the next GET
        // returns that value.
        assertEquals("{\"x\":2}", text(c));
        assertEquals("{\"x\":2}", text(open("GET", "/action/a1/settings")));

        // Any first path segment other than plugin or action is answered with 403.
        assertEquals(403, open("GET", "/other/p1/index.html").getResponseCode());
    }

    @Test
    public void storesActionStorageInsideThePluginOnly() throws Exception {
        byte[] notes = "hello notes".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, post("/action/a1/storage/notes.txt", notes).getResponseCode());
        // Storage written through the action is kept in the plugin's folder under storage/a1.
        assertArrayEquals(notes, Files.readAllBytes(new File(pluginDir, "storage/a1/notes.txt").toPath()));
        HttpURLConnection c = open("GET", "/action/a1/storage/notes.txt");
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(notes, body(c));

        File outside = PlayerHelper.pluginsDir.getParentFile();
        Files.write(new File(outside, "secret.txt").toPath(), notes);
        // Percent-encoded dot segments that would climb out of the plugin folder are refused: the
        // read gets 404.
        assertEquals(404, open("GET", "/plugin/p1/%2E%2E/%2E%2E/secret.txt").getResponseCode());
        c = post("/action/a1/storage/%2E%2E/%2E%2E/%2E%2E/%2E%2E/evil.txt", notes);
        // The write gets 403, and the check that follows shows no file appeared outside.
        assertEquals(403, c.getResponseCode());
        assertFalse(new File(outside, "evil.txt").exists());
    }

    @Test
    public void answersRangesEtagsAndUnsatisfiableRanges() throws Exception {
        HttpURLConnection c = open("GET", "/plugin/p1/big.bin", "Range", "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        // The range end is inclusive: bytes=100-199 gives 100 bytes, which is copyOfRange(100,
        // 200), and the total after the slash is 153600.
        assertEquals("bytes 100-199/" + big.length, c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(big, 100, 200), body(c));
        String etag = c.getHeaderField("ETag");
        assertTrue(etag != null && !etag.isEmpty());

        c = open("GET", "/plugin/p1/big.bin", "Range", "bytes=100-" + (big.length + 500));
        // An end past the file is clipped to the last byte, 153599, so the reply runs from 100 to
        // the end.
        assertEquals("bytes 100-" + (big.length - 1) + "/" + big.length, c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(big, 100, big.length), body(c));

        // Sending the ETag from the earlier reply back in If-None-Match returns 304 without a
        // body.
        assertEquals(304, open("GET", "/plugin/p1/big.bin", "If-None-Match", etag).getResponseCode());
        c = open("GET", "/plugin/p1/big.bin", "Range", "bytes=" + (big.length + 10) + "-");
        // A start beyond the last byte cannot be satisfied; the reply is 416 and Content-Range
        // gives only the total length.
        assertEquals(416, c.getResponseCode());
        assertEquals("bytes */" + big.length, c.getHeaderField("Content-Range"));
    }
}
