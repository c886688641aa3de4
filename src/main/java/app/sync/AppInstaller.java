/*
 * Downloads, unpacks and registers plugin packages as web apps under PlayerHelper.pluginsDir, one
 * directory per package name, which ContentView checks through isInstalled. installApp gets the
 * zip into a temp file through Downloader.downloadFile and extracts it into a <package>-install
 * directory with unzip. It then moves any current install aside to <package>-delete, renames the
 * new directory into place, and only then inserts or updates the PluginRecord with status 1.
 * resetApp changes only the record's status, and deleteInstalled removes the record before its
 * directory.
 */
package app.sync;

import android.content.Context;

import app.core.EventMessage;
import app.db.model.PluginRecord;
import app.screen.core.EventReporter;
import app.screen.core.PlayerHelper;
import app.util.AppUtils;

import cloud.calderio.player.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppInstaller extends Downloader {
    /**
     * Only the record is marked with status 0; the directory stays, so isInstalled still returns
     * true.
     */
    public static boolean resetApp(PluginRecord plugin) {
        plugin.status = 0;
        return plugin.update();
    }

    /**
     * Installed means the package directory exists; a plain file with that name does not count.
     */
    public static boolean isInstalled(PluginRecord plugin) {
        File file = getAppFile(plugin);
        return file.exists() && file.isDirectory();
    }

    public static File getAppFile(PluginRecord plugin) {
        return new File(PlayerHelper.pluginsDir, plugin.packageName);
    }

    public static boolean installApp(Context context, PluginRecord plugin, int index, int count) {
        boolean ok = false;
        // The temp zip is named from the plugin hash, while the final directory uses the package
        // name.
        String tempName = String.format(context.getString(R.string.format_temp_s), plugin.formatHash());
        final File outputFile = new File(PlayerHelper.pluginsDir, tempName);
        EventReporter.logEvent(context, EventReporter.EventType.AppDownload, plugin, null);
        ok = downloadFile(context, plugin.name, plugin.zip, plugin.size, outputFile, index, count);
        if (ok) {
            EventReporter.logEvent(context, EventReporter.EventType.AppInstall, plugin, null);
            String info = "Installing...";
            String name = plugin.name;
            EventMessage.post(new EventMessage(11, info, name));

            File dirFile = new File(PlayerHelper.pluginsDir, plugin.packageName);
            String tempDirName = String.format("%s-install", plugin.packageName);
            File tempUnzipDir = new File(PlayerHelper.pluginsDir, tempDirName);
            String removeDirName = String.format("%s-delete", plugin.packageName);
            File tempRemoveDir = new File(PlayerHelper.pluginsDir, removeDirName);
            // Extraction goes to a separate directory first, so a failed or partial unzip never
            // overwrites the current install.
            if (unzip(outputFile, tempUnzipDir)) {
                // Any leftover -delete directory is removed first, so the current install can be
                // renamed onto that name.
                if (dirFile.exists()) { //move previous to delete directory
                    AppUtils.deleteRecursively(tempRemoveDir);
                    dirFile.renameTo(tempRemoveDir);
                }
                // The record changes only after the new directory is in place; a record with the
                // same hash is updated, otherwise a new one is inserted.
                if (tempUnzipDir.renameTo(dirFile)) {
                    plugin.status = 1;
                    plugin.stamp = System.currentTimeMillis();
                    PluginRecord existed = PluginRecord.findByHash(plugin.hash);
                    if (existed == null) {
                        ok = (plugin.insert() > 0);
                    } else {
                        ok = plugin.update();
                    }
                    // The previous install is discarded only after the swap succeeded.
                    AppUtils.deleteRecursively(tempRemoveDir);
                } else { //rename back previous directory
                    // If the swap fails, the previous install is moved back from the -delete
                    // directory; when there was no previous install, this rename has no source and
                    // returns false without effect.
                    tempRemoveDir.renameTo(dirFile);
                    ok = false;
                }
            } else {
                AppUtils.deleteRecursively(tempUnzipDir);
                EventReporter.logEvent(context, EventReporter.EventType.AppInstallError, plugin, "Unable to unzip app!");
                ok = false;
            }
            // The temp zip is removed once extraction has been tried, whatever its result.
            AppUtils.deleteIfExists(outputFile);
        }
        return ok;
    }

    public static boolean deleteInstalled(PluginRecord plugin) {
        boolean ok = false;
        try {
            // The record goes first; the directory is removed only if that succeeded, and any
            // exception yields false.
            if (plugin.deleteSelf()) {
                File plugDir = getAppFile(plugin);
                AppUtils.deleteRecursively(plugDir);
                ok = true;
            }
        } catch (Exception ex) {
        }
        return ok;
    }

    /**
     * Returns true only if extraction finished and a file entry named exactly index.html was
     * written at the zip root; for example, a zip holding only site/index.html returns false.
     */
    public static boolean unzip(File file, File destination) {
        boolean ok = false;
        try {
            // The destination is wiped and recreated so files from an earlier attempt cannot mix
            // in.
            AppUtils.deleteRecursively(destination);
            destination.mkdirs();
            ZipInputStream zipInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                zipInputStream = new ZipInputStream(new FileInputStream(file));
                ZipEntry entry = null;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    String zipEntryName = entry.getName();
                    if (entry.isDirectory()) {
                        if (zipEntryName.equals("__MACOSX")) continue;
                        // The canonical path resolves .. segments, and the separator is appended
                        // so that a sibling such as app-install2 does not pass a prefix test
                        // against app-install.
                        File dirFile = new File(destination, zipEntryName);
                        // skip entries that would be created outside the destination directory
                        if (!dirFile.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        if (!dirFile.isDirectory()) {
                            dirFile.mkdirs();
                        }
                    } else {
                        try {
                            File entryFile = new File(destination, zipEntryName);
                            // skip entries that would be written outside the destination directory
                            if (!entryFile.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
                                continue;
                            }
                            // Parent directories are created on demand because a file entry may
                            // come before its directory entry, or without one.
                            File parentFile = entryFile.getParentFile();
                            if (!parentFile.exists()) {
                                parentFile.mkdirs();
                            }
                            fileOutputStream = new FileOutputStream(entryFile, false);
                            byte[] buffer = new byte[128 * 1024];
                            int bufferLength = -1;
                            while ((bufferLength = zipInputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, bufferLength);
                            }
                            zipInputStream.closeEntry();
                            if (zipEntryName.equals("index.html")) {
                                ok = true;
                            }
                        } catch (Exception ex) {
                            // A failing entry stops extraction with false even if index.html was
                            // already written; installApp then deletes the partial tree.
                            ok = false;
                            break;
                        } finally {
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (Exception ex2) {
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ok = false;
            } finally {
                if (zipInputStream != null) {
                    try {
                        zipInputStream.close();
                    } catch (Exception ex2) {
                    }
                }
            }
        } catch (Exception ex) {
        }
        return ok;
    }
}
