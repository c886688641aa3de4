/*
 * Streams an HTTPS resource to a local file while posting progress events, and every installer in
 * this package uses it for its downloads. downloadFile posts a starting message and copies the
 * response body in 64 KB chunks, calling reportProgress after each chunk. reportProgress turns the
 * byte counts into a percentage, or into the saving message once the download is complete. The
 * server's Content-Length replaces the caller's expected size when present.
 */
package app.sync;

import android.content.Context;

import app.core.EventMessage;
import app.screen.core.EventReporter;
import app.util.AppUtils;

import cloud.calderio.player.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Downloader {

    public static boolean downloadFile(Context context, String name, String url, long expectedSize, File outputFile, int index, int count) {
        boolean ok = true;
        HttpsURLConnection urlConnection = null;
        FileOutputStream fileOutput = null;
        try {
            // index is zero-based and shown one-based, so index 0 of 3 displays as item 1 of 3.
            String progressTitle = String.format(context.getString(R.string.format_prog), index + 1, count, name);
            String info = context.getString(R.string.sync_download_starting);
            EventMessage.post(new EventMessage(11, progressTitle, info));
            URL fileUrl = new URL(url);
            // The cast limits this to https URLs; an http URL fails the cast and is reported as a
            // download error.
            urlConnection = (HttpsURLConnection) fileUrl.openConnection();
            urlConnection.setRequestMethod(context.getString(R.string.key_get));
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(30_000);
            urlConnection.setReadTimeout(30_000);

            urlConnection.connect();
            fileOutput = new FileOutputStream(outputFile);
            InputStream inputStream = urlConnection.getInputStream();
            long totalSize = expectedSize;
            int bufferSize = 1024 * 64;
            long downloadedSize = 0;

            // For example, if the caller expects 5000 bytes but the server sends Content-Length
            // 4800, progress is measured against 4800; a missing header (-1) keeps 5000.
            long serverContentLength = urlConnection.getContentLength();
            if (serverContentLength != -1) {
                totalSize = serverContentLength;
            }

            reportProgress(context, name, index, count, downloadedSize, totalSize);
            byte[] buffer = new byte[bufferSize];
            int bufferLength = 0;
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                reportProgress(context, name, index, count, downloadedSize, totalSize);
            }

            fileOutput.close();
            // The final report passes totalSize as both values, so the saving message shows even
            // when the received byte count differed from the total.
            reportProgress(context, name, index, count, totalSize, totalSize);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventReporter.logEvent(context, EventReporter.EventType.ContentDownloadError, null, url + " " + ex.getMessage());
            ok = false;
        } finally {
            try {
                if (fileOutput != null) fileOutput.close();
            } catch (Exception ignored) {
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
        return ok;
    }

    public static void reportProgress(Context context, String name, int index, int count, long downloadedSize, long totalSize) {
        String progressTitle = String.format(context.getString(R.string.format_prog), index + 1, count, name);
        // For example, 3 MB of 3 MB posts the saving message at 100, and 1.5 MB of 3 MB posts 50
        // with both sizes formatted; a zero total makes the division NaN, which the int cast turns
        // into 0.
        if ((downloadedSize > 0) && (downloadedSize == totalSize)) {
            String saving = context.getString(R.string.sync_download_saving);
            EventMessage.post(new EventMessage(11, progressTitle, saving, 100));
        } else {
            int progress = (int) (((float) downloadedSize / (float) totalSize) * 100f);
            String loaded = String.format(context.getString(R.string.format_s_s), AppUtils.formatFileSize(downloadedSize), AppUtils.formatFileSize(totalSize));
            EventMessage.post(new EventMessage(11, progressTitle, loaded, progress));
        }
    }

}
