/*
 * Keeps downloaded ContentItem files under PlayerHelper.contentsDir, named by the item's file
 * name, in step with their database records. installContent downloads to a temp name through
 * Downloader.downloadFile and renames the result onto the final file. Only after that does it set
 * status 1 and a timestamp, then insert or update the record by hash. resetContent marks a record
 * for reinstall without removing its file, and deleteContent removes the record before the file.
 */
package app.sync;

import android.content.Context;

import app.db.model.ContentItem;
import app.screen.core.EventReporter;
import app.screen.core.PlayerHelper;
import app.util.AppUtils;

import cloud.calderio.player.android.R;

import java.io.File;

public class ContentInstaller extends Downloader {
    public static boolean resetContent(ContentItem item) {
        item.status = 0;
        return item.update();
    }

    public static boolean isContentInstalled(ContentItem item) {
        File outputFile = getContentFile(item);
        return outputFile.exists();
    }

    public static long getContentSize(ContentItem item) {
        File outputFile = getContentFile(item);
        // File.length returns 0 for a missing file, so an absent item reads as size zero.
        return outputFile.length();
    }

    public static File getContentFile(ContentItem item) {
        return new File(PlayerHelper.contentsDir, item.getFileName());
    }

    public static boolean installContent(Context context, ContentItem item, int index, int count) {
        boolean ok = false;
        String tempName = String.format(context.getString(R.string.format_temp_s), item.getFileName());
        final File outputFile = new File(PlayerHelper.contentsDir, tempName);
        EventReporter.logEvent(context, EventReporter.EventType.ContentDownload, item, null);
        ok = downloadFile(context, item.name, item.url, item.size, outputFile, index, count);
        if (ok) {
            EventReporter.logEvent(context, EventReporter.EventType.ContentInstall, item, null);
            File targetFile = getContentFile(item);
            // The rename runs only after a complete download, so the final name never holds a
            // partial file; if the rename fails, the record is left unchanged.
            ok = AppUtils.renameFile(outputFile, targetFile);
            if (ok) {
                item.status = 1;
                item.stamp = System.currentTimeMillis();
                ContentItem existed = ContentItem.findByHash(item.hash);
                // An existing record with the same hash is updated, otherwise the item is
                // inserted, and insert counts as success only for a positive result.
                if (existed == null) {
                    ok = (item.insert() > 0);
                } else {
                    ok = item.update();
                }
            }
        }
        return ok;
    }

    public static boolean deleteContent(ContentItem item) {
        boolean ok = false;
        try {
            // The file is removed only after the record delete succeeds, its own delete result is
            // not checked, and any exception yields false.
            if (item.delete()) {
                File contFile = getContentFile(item);
                contFile.delete();
                ok = true;
            }
        } catch (Exception ex) {
        }
        return ok;
    }
}
