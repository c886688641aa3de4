package app.screen.core;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.FileRecord;
import app.db.model.PluginRecord;
import app.sync.ContentInstaller;

import cloud.calderio.player.android.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class LocalFileServer extends NanoHTTPD {
    public final Context context;

    public LocalFileServer(Context context) {
        // This port must match the one hard-coded in getServerUrl, which is the address clients
        // are given.
        super(1560);
        this.context = context;
    }


    /**
     * NanoHTTPD's start(timeout, daemon) is called with a 60 000 ms socket read timeout and daemon
     * threads, so the server does not keep the process alive. Any exception, such as the port
     * already being bound, is swallowed. The result is null only when the constructor itself
     * threw.
     */
    public static LocalFileServer startServer(Context context) {

        LocalFileServer server = null;
        try {
            server = new LocalFileServer(context);
            server.start(60 * 1000, true);
        } catch (Exception e) {
        }

        return server;
    }

    /**
     * Accepts null so it can be paired directly with the result of startServer.
     */
    public static void stopServer(LocalFileServer server) {
        if (server != null) {
            server.stop();
        }
    }


    /**
     * Get MIME type from file, "*&#47;*" when it cannot be resolved
     */
    public static String getMimeType(File file) {
        String url = file.toString();
        String type = null;
        // The extension is taken from the path string, so "a/b/Clip.MP4" yields "MP4". It is
        // lowercased to "mp4" before the table lookup. A missing or unknown extension leaves type
        // null, which falls through to the wildcard.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (type == null) {
            type = "*/*";
        }
        return type;
    }

    /**
     * Containment test applied before storage and plugin file access. Canonical paths resolve
     * "..", "." and symlinks, so "pkg/storage/../../other" is judged by where it really points.
     * The separator is appended before the prefix test so a base of "/p/pkgA" does not accept
     * "/p/pkgAB/x". The base itself counts as inside, and a failure to canonicalize counts as
     * outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps a URI relative to PlayerHelper.pluginsDir to an existing file or directory, or returns
     * null when nothing exists there. It does no containment check, so callers apply isWithin
     * afterwards. The query is cut first, so "pkg/storage/a.json?v=2" resolves to
     * "pkg/storage/a.json".
     */
    public final File resolveFile(IHTTPSession session, String uri) {
        File file;

        // Cut everything after "?"
        int index = uri.indexOf('?');
        if (index != -1) {
            uri = uri.substring(0, index);
        }

        file = new File(PlayerHelper.pluginsDir, uri);
        try {
            if (file.exists()) {
                return file;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Create common file response
     */
    public final Response createFileResponse(File file, String mimeType) throws FileNotFoundException {

        // A missing file throws FileNotFoundException here before any response exists; serveFile
        // turns that into a 500, and serveRange into a 403.
        FileInputStream fis = new FileInputStream(file);
        Response res = newFixedLengthResponse(
                Response.Status.OK,
                mimeType,
                fis,
                (int) file.length());

        res.addHeader("Accept-Ranges", "bytes");

        return res;
    }


    /**
     * Create file response and support partial downloading
     */
    public final Response serveFile(IHTTPSession session, File file) {

        try {
            // Get MIME type
            String mimeType = getMimeType(file);

            // Files up to 100 KiB (102 400 bytes) are sent whole even when a Range header is
            // present; only larger ones go through serveRange. Any exception, including a file
            // that vanished after resolution, becomes a 500 JSON error.
            if (file.length() > 100 * 1024)
                return serveRange(session.getHeaders(), file, mimeType);
            else
                return createFileResponse(file, mimeType);

        } catch (Exception ex) {
            return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR,
                    "application/json",
                    "{\"status\": false, \"message\": \"An error occurred!\"}");
        }
    }



    /**
     * Serve a file with support for range requests.
     *
     * @param headers  Headers
     * @param file     Input file
     * @param mimeType Mime type
     * @return NanoHTTPD response
     */
    public Response serveRange(Map<String, String> headers, final File file, final String mimeType) {
        try {
            // The ETag is the hex hash code of path, modification time and length joined together,
            // so it changes when the file's timestamp or size changes. It is compared verbatim
            // with If-Range and If-None-Match, without quote or weak-tag handling.
            final String eTag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());

            // Special sub ranges header
            long startFrom = 0;
            // -1 means no end offset was given; it is replaced by the last byte index further
            // down.
            long endAt = -1;
            // NanoHTTPD stores request header names in lower case, which is why every lookup here
            // uses lower-case keys.
            String range = headers.get("range");

            if (range != null && range.startsWith("bytes=")) {
                // Get range
                range = range.substring("bytes=".length());
                // "bytes=200-499" gives startFrom 200 and endAt 499, while "bytes=200-" leaves
                // endAt at -1. A suffix form such as "bytes=-500" has its dash at index 0, so both
                // offsets keep their defaults and the whole file is later sent as a 206. In
                // "bytes=0-99,200-299" the end parse fails on the comma, so only an open range
                // from 0 is served.
                int minus = range.indexOf('-');

                try {
                    if (minus > 0) {

                        // Get start offset
                        startFrom = Long.parseLong(range.substring(0, minus));

                        // Get end offset
                        try {
                            endAt = Long.parseLong(range.substring(minus + 1));
                        } catch (NumberFormatException exception) {
                            // Open-ended range, keep the start offset
                        }
                    }
                } catch (NumberFormatException exception) {
                    // A non-numeric start falls back to byte 0, while range stays non-null and the
                    // request is still treated as a range request.
                    startFrom = 0;
                }
            }

            // Get IF_RANGE header
            String ifRange = headers.get("if-range");
            // A missing If-Range, or one equal to the current ETag, lets the range be honoured. A
            // stale value routes the request to the full-file or 304 branches instead.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || eTag.equals(ifRange));

            // Get IF_NONE_MATCH header
            String ifNoneMatch = headers.get("if-none-match");
            // "*" matches any existing file.
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(eTag));

            // Get file size
            final long fileLength = file.length();

            // Requests with a usable range and a start inside the file take the 206 or 304 path;
            // every other case is decided in the else branch.
            Response response;

            // Change return code and add Content-Range header when a range is requested
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLength) {

                // A matching If-None-Match takes precedence over the range: the client already
                // holds this version, so a bodiless 304 is returned.
                if (headerIfNoneMatchPresentAndMatching) {
                    response = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                        response.addHeader("ETag", eTag);
                        response.addHeader("Accept-Ranges", "bytes");
                    return response;

                } else {
                    // Example with a 1000-byte file and "bytes=200-": endAt becomes 999, newLen is
                    // 800 and Content-Range is "bytes 200-999/1000".
                    if (endAt < 0 || endAt >= fileLength) {
                        endAt = fileLength - 1;
                    }

                    long newLen = endAt - startFrom + 1;
                    // An end before the start, e.g. "bytes=500-100", gives 100 - 500 + 1 = -399,
                    // which is clamped to an empty body.
                    if (newLen < 0) newLen = 0;

                    FileInputStream fis = new FileInputStream(file);

                    // Moves the stream to the first requested byte before NanoHTTPD copies newLen
                    // bytes from it.
                    fis.skip(startFrom);
                    response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis, newLen);
                        response.addHeader("Accept-Ranges", "bytes");
                        response.addHeader("Content-Length", "" + newLen);
                        response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLength);
                        response.addHeader("ETag", eTag);
                    return response;
                }
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLength) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        response.addHeader("Content-Range", "bytes */" + fileLength);
                        response.addHeader("ETag", eTag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    // full-file-fetch request
                    // 304 responses are not trumped by if-range
                    response = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                        response.addHeader("ETag", eTag);
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    // range request that doesn't match current etag
                    response = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                        response.addHeader("ETag", eTag);
                } else {
                    // return the full file
                    response = createFileResponse(file, mimeType);
                        response.addHeader("Content-Length", "" + fileLength);
                        response.addHeader("ETag", eTag);
                }
            }

            // Serve ranges
            response.addHeader("Accept-Ranges", "bytes");

            // Return
            return response;

        } catch (IOException ioe) {
            // Failure to open the file is reported as 403 with a plain-text message.
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
        }
    }



    /**
     * Writes exactly Content-Length bytes of the request body to a path relative to
     * PlayerHelper.pluginsDir, replacing any existing file and creating parent directories. It
     * returns true only when every byte was written. The header is parsed before the try block, so
     * a missing or non-numeric value throws out of this method instead of returning false.
     */
    public final boolean saveRequestBody(IHTTPSession session, String filePath) {
        // Save request body into the given file.
        boolean result = false;
        final String contentLength = session.getHeaders().get("content-length");
        final int expectedSize = Integer.parseInt(contentLength);

        File file = new File(PlayerHelper.pluginsDir, filePath);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos = null;
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            fos = new FileOutputStream(file);
            InputStream inputStream = session.getInputStream();
            // 8192 * 16 = 131 072 bytes per read at most.
            byte[] buf = new byte[8192*16];
            int read = 0;
            while (read < expectedSize) {
                // Each read is capped at the bytes still owed, so the loop never takes data past
                // the declared body from the connection. Example: a 200 000-byte body is read as
                // 131 072 and then 68 928 bytes.
                int remaining = expectedSize - read;

                int singleRead = inputStream.read(buf, 0, Math.min(buf.length, remaining));
                // If the stream ends before the declared size, the method returns false and leaves
                // the partly written file on disk.
                if (singleRead < 0) {
                    throw new IOException("Unexpected end of request body");
                }
                if (singleRead > 0) {
                    fos.write(buf, 0, singleRead);
                    read += singleRead;
                }
            }
            result = true;
        } catch (Exception e) {
            System.out.println("We have other problems...");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e1) {
                    //Do nothing
                }
            }
        }
        return result;
    }


    @Override
    public Response serve(IHTTPSession session) {
        // Get the uri
        String uri = session.getUri();

        // Allow only localhost
        if (!"127.0.0.1".equals(session.getRemoteIpAddress()))
            return forbidden(":)");

        // The leading slash is removed so split yields the type first. split drops trailing empty
        // strings, so "plugin/abc/" has only two parts and ends in notFound; at least one segment
        // after the hash is required.
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }

        // Split the uri
        String[] parts = uri.split("/");

        // Need at least type, hash and path
        if (parts.length > 2) {
            String type = parts[0]; // action or plugin
            String hash = parts[1]; // action/plugin hash
            String last = parts[parts.length - 1]; // last path
            // Skips "type/hash/" by length. For "action/h1/settings" the offset is 6 + 2 + 2 = 10,
            // which leaves "settings".
            String link = uri.substring(type.length() + hash.length() + 2);

            ActionItem action;
            PluginRecord plugin;

            // Must be action type
            if (context.getString(R.string.key_action).equals(type)) {
                // An action is accepted only when its type equals the plugin key. Its item field
                // then holds the plugin hash, and action stays set so that settings and storage
                // use the action's own scope.
                action = ActionItem.findByHash(hash);
                if (action == null) return forbidden("Invalid action!");

                // Make sure it is plugin action
                if (!context.getString(R.string.key_plugin).equals(action.type)) {
                    return forbidden("Invalid action content!");
                }

                // Get the plugin
                plugin = PluginRecord.findByHash(action.item);

            } else if (context.getString(R.string.key_plugin).equals(type)) {
                // Get the plugin
                plugin = PluginRecord.findByHash(hash);
                // A direct plugin request has no action, so settings and storage use the plugin
                // scope.
                action = null;

            } else {
                return forbidden("Invalid type!");
            }

            // Make sure we got the plugin
            if (plugin == null) return forbidden("Invalid plugin!");

            // Root for the isWithin checks below. Content files are the exception: they are served
            // from where ContentInstaller places them, without this check.
            File pluginDir = new File(PlayerHelper.pluginsDir, plugin.packageName);

            // System actions
            if (link.equals("system")) {
                // Only GET is answered, with an empty JSON-typed body; other methods reach the
                // final notFound.
                if (session.getMethod() == Method.GET) {
                    return newFixedLengthResponse(Response.Status.OK,
                            "application/json",
                            "");
                }

            // Settings actions
            } else if (link.equals("settings")) {

                // Get settings from database
                if (session.getMethod() == Method.GET) {

                    FileRecord fileRecord = null;

                    // Read from action
                    if (action != null) {
                        // Settings are kept in a FileRecord named "settings", keyed by the action
                        // hash with source "action" or by the plugin hash with source "plugin".
                        // When no record exists, the request falls through to notFound.
                        fileRecord = FileRecord.findByNameSourceType(
                                "settings",
                                action.hash,
                                "action");

                    // Read from plugin
                    } else {
                        fileRecord = FileRecord.findByNameSourceType(
                                "settings", plugin.hash, "plugin");
                    }


                    if (fileRecord != null) {
                        String settings = "{}";
                        if (!TextUtils.isEmpty(fileRecord.data)) {
                            settings = fileRecord.data;
                        }

                        return newFixedLengthResponse(
                                Response.Status.OK,
                                "application/json",
                                settings);
                    }

                } else if (session.getMethod() == Method.POST) {

                    FileRecord fileRecord = null;

                    // Read from action
                    if (action != null) {
                        fileRecord = FileRecord.findByNameSourceType(
                                "settings",
                                action.hash,
                                "action");

                    // Read from plugin
                    } else {
                        fileRecord = FileRecord.findByNameSourceType(
                                "settings",
                                plugin.hash,
                                "plugin");
                    }

                    if (fileRecord != null) {

                        try {
                            // Read the request body
                            byte[] bytes = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
                            // Reads exactly Content-Length bytes; a missing header or a short body
                            // throws and ends in the 500 below. new String(bytes) uses the
                            // platform default charset, which is UTF-8 on Android.
                            new DataInputStream(session.getInputStream()).readFully(bytes);

                            if (bytes != null) {
                                fileRecord.data = new String(bytes);

                                // The stored value is echoed back only after update() reports
                                // success; otherwise the 500 below is returned.
                                if (fileRecord.update()) {
                                    String settings = "{}";
                                    if (!TextUtils.isEmpty(fileRecord.data)) {
                                        settings = fileRecord.data;
                                    }

                                    return newFixedLengthResponse(
                                            Response.Status.OK,
                                            "application/json",
                                            settings);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }

                    return newFixedLengthResponse(
                            Response.Status.INTERNAL_ERROR,
                            "application/json",
                            "{\"status\": false, \"message\": \"Unable to store settings!\"}");
                }
            } else if (link.startsWith("storage")) {

                // Read from storage - file
                if (session.getMethod() == Method.GET) {
                    File file = null;

                    // Get action storage
                    if (action != null) {
                        // substring(7) drops the leading "storage", so "storage/a.json" becomes
                        // "/a.json" and the path is "pkg/storage/<action hash>/a.json". A miss, or
                        // a path escaping pluginDir, falls back to the plugin-wide path below.
                        String actionPath = plugin.packageName
                                + "/storage/"
                                + action.hash
                                + link.substring(7);

                        file = resolveFile(session, actionPath);
                        if (file != null && !isWithin(pluginDir, file)) {
                            file = null;
                        }
                    }

                    // Try plugin storage
                    if (file == null) {
                        // Plugin-wide storage keeps "storage" in the link, giving
                        // "pkg/storage/a.json".
                        String filePath = plugin.packageName + "/" + link;
                        file = resolveFile(session, filePath);
                        if (file != null && !isWithin(pluginDir, file)) {
                            file = null;
                        }
                    }

                    if (file != null) {
                        return serveFile(session, file);
                    }

                    return newFixedLengthResponse(
                            Response.Status.NOT_FOUND,
                            "application/json",
                            "{\"status\": false, \"message\": \"File not found!\"}");

                // Store to storage - file
                } else if (session.getMethod() == Method.POST) {

                    // With an action present, writes go only to the action-scoped path, with no
                    // fallback. The target is checked against pluginDir before saveRequestBody
                    // creates any directories.
                    String filePath = plugin.packageName + "/" + link;

                    // Check if different storage location
                    if (action != null) {
                        filePath = plugin.packageName
                                        + "/storage/"
                                        + action.hash
                                        + link.substring(7);
                    }

                    if (!isWithin(pluginDir, new File(PlayerHelper.pluginsDir, filePath))) {
                        return forbidden("Invalid path!");
                    }

                    // Store request body to local file
                    boolean stored = saveRequestBody(session, filePath);

                    if (stored) {
                        return newFixedLengthResponse(Response.Status.OK,
                                "application/json",
                                "{\"status\": true, \"message\": \"File stored!\"}");
                    }

                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                             "application/json",
                             "{\"status\": false, \"message\": \"Unable to store file!\"}");
                }

                // Storage requests with methods other than GET and POST are refused here.
                return newFixedLengthResponse(Response.Status.FORBIDDEN,
                         "application/json",
                         "{\"status\": false, \"message\": \"Unable to store file!\"}");


            // Get content files
            } else if (link.startsWith("content")) {

                if (session.getMethod() == Method.GET) {
                    // Content is looked up by the last URI segment alone, whatever lies between
                    // "content" and it. It is served only once ContentInstaller reports it
                    // installed.
                    ContentItem contentItem = ContentItem.findByHash(last);

                    if (contentItem != null && ContentInstaller.isContentInstalled(contentItem)) {
                        File file = ContentInstaller.getContentFile(contentItem);

                        if (file != null) {
                            return serveFile(session, file);
                        }
                    }
                }


            // Get exact plugin file
            } else if (session.getMethod() == Method.GET) {
                // Any other GET is treated as a path inside the plugin directory. For example,
                // "plugin/abc/index.html" serves pkg/index.html, but only when that file exists
                // and stays within pluginDir.
                String filePath = "/" + plugin.packageName + "/" + link;
                File file = new File(PlayerHelper.pluginsDir, filePath);

                if (file.exists() && isWithin(pluginDir, file)) {
                    return serveFile(session, file);
                }
            }
        }

        // Every unmatched case ends here, including URIs with fewer than three segments and
        // unsupported methods.
        return notFound("");
    }

    public Response forbidden(String s) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    public Response notFound(String s) {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "FORBIDDEN: " + s);
    }


    /**
     * Must agree with the port passed to super in the constructor.
     */
    public static String getServerUrl() {
        return "http://127.0.0.1:1560";
    }

}
