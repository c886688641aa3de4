/*
 * Keeps downloaded FileRecord files under PlayerHelper.filesDir, each named by the record's
 * formatted hash, in step with their database records. installFile downloads to a temp name
 * through Downloader.downloadFile and renames the result onto the final file. Only then does it
 * set status 1 and a timestamp and insert or update the record. resetFile changes only the record,
 * and deleteFile removes the record before the file.
 */
package app.sync;

import android.content.Context;

import app.db.model.FileRecord;
import app.screen.core.EventReporter;
import app.screen.core.PlayerHelper;
import app.util.AppUtils;

import cloud.calderio.player.android.R;

import java.io.File;

public class FileInstaller extends Downloader {
    public static boolean resetFile(FileRecord fileRecord) {
        fileRecord.status = 0;
        return fileRecord.update();
    }

    public static boolean isFileInstalled(FileRecord fileRecord) {
        File outputFile = getFile(fileRecord);
        return outputFile.exists();
    }

    /**
     * A missing file gives length 0, so an absent record reads as size zero.
     */
    public static long getFileSize(FileRecord fileRecord) {
        File outputFile = getFile(fileRecord);
        return outputFile.length();
    }

    public static File getFile(FileRecord fileRecord) {
        return new File(PlayerHelper.filesDir, fileRecord.formatHash());
    }

    public static boolean installFile(Context context, FileRecord fileRecord, int index, int count) {
        boolean ok = false;
        String tempName = String.format(context.getString(R.string.format_temp_s), fileRecord.formatHash());
        // Here targetFile holds the temp download and outputFile, below, is the final name.
        final File targetFile = new File(PlayerHelper.filesDir, tempName);
        EventReporter.logEvent(context, EventReporter.EventType.FileDownload, fileRecord, null);
        ok = downloadFile(context, fileRecord.name, fileRecord.url, fileRecord.size, targetFile, index, count);
        if (ok) {
            EventReporter.logEvent(context, EventReporter.EventType.FileInstall, fileRecord, null);
            File outputFile = getFile(fileRecord);
            // The rename runs only after a complete download; if it fails, the record stays
            // unchanged.
            ok = AppUtils.renameFile(targetFile, outputFile);
            if (ok) {
                fileRecord.status = 1;
                fileRecord.stamp = System.currentTimeMillis();
                // Status and stamp are set before the lookup, so both the update path and the
                // insert path store them.
                FileRecord existed = FileRecord.findByHash(fileRecord.hash);
                if (existed == null) {
                    ok = (fileRecord.insert() > 0);
                } else {
                    ok = fileRecord.update();
                }
            }
        }
        return ok;
    }

    public static boolean deleteFile(FileRecord fileRecord) {
        boolean ok = false;
        try {
            // The file is deleted only after the record is, its delete result is not checked, and
            // any exception yields false.
            if (fileRecord.deleteSelf()) {
                File contFile = getFile(fileRecord);
                contFile.delete();
                ok = true;
            }
        } catch (Exception ex) {
        }
        return ok;
    }

}
