/*
 * Keeps backup copies of media files from fixed source folders, built from the WA_ and WAB_ names,
 * so that files later removed from those folders survive in a separate folder. New source files
 * are copied on background threads into dot-prefixed per-type subfolders of the live-copies
 * folder. Each reCheckFiles pass moves any copy whose source no longer exists in any of the four
 * possible roots into the removed-files folder, and deletes copies whose source still exists once
 * they are older than TimeLimits.FILE_AGE_LIMIT. Removed-file copies are then pruned by the user
 * retention setting, and a one-time pass drops those that still have a same-named source. Folder
 * paths live in static fields set by the constructor, so all instances share them and one must be
 * constructed before the paths mean anything.
 */
package com.ixdevex.notificationhistorylog.media;

import android.content.Context;
import android.os.Environment;

import com.ixdevex.notificationhistorylog.AppController;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import h3.TimeLimits;

import java.io.File;
import java.io.FileFilter;

import r3.FilesUtils;

public class MediaFilesHandler {

    /**
     * Log tag passed to CommonUtils.logEvent for every event this class reports.
     */
    private final String TAG = "MediaFilesHandler";

    /**
     * Both relative roots start and end with a slash, so they can sit between a storage root and a
     * folder name without extra separators.
     */
    public final static String WHATSAPP_DIRECTORY = "/WhatsApp/Media/";
    public final static String WHATSAPP_BUSINESS_DIRECTORY = "/WhatsApp Business/Media/";

    /**
     * The six VISIBLE_ names are the shared suffixes from which the source folder names (WA_,
     * WAB_) and the backup subfolder names (dot-prefixed) are built. getFolderName also matches
     * them as plain substrings of any path.
     */
    private static final String VISIBLE_IMAGE = "Images";
    private static final String VISIBLE_VIDEO = "Video";
    private static final String VISIBLE_VOICE_NOTES = "Voice Notes";
    private static final String VISIBLE_DOCUMENTS = "Documents";
    private static final String VISIBLE_AUDIO = "Audio";
    private static final String VISIBLE_GIF = "Animated Gifs";

    /**
     * WA_ and WAB_ names are the per-type folder names under the two kinds of source root, for
     * example "WhatsApp Business Images". decodeWAFilePaths and deleteWronglyCreatedFiles append a
     * file name to them to probe whether a source still exists.
     */
    public static final String WA_IMAGE = "WhatsApp " + VISIBLE_IMAGE;
    public static final String WA_VIDEO = "WhatsApp " + VISIBLE_VIDEO;
    public static final String WA_VOICE_NOTES = "WhatsApp " + VISIBLE_VOICE_NOTES;
    public static final String WA_DOCUMENTS = "WhatsApp " + VISIBLE_DOCUMENTS;
    public static final String WA_AUDIO = "WhatsApp " + VISIBLE_AUDIO;
    public static final String WA_GIF = "WhatsApp " + VISIBLE_GIF;

    public static final String WAB_IMAGE = "WhatsApp Business " + VISIBLE_IMAGE;
    public static final String WAB_VIDEO = "WhatsApp Business " + VISIBLE_VIDEO;
    public static final String WAB_VOICE_NOTES = "WhatsApp Business " + VISIBLE_VOICE_NOTES;
    public static final String WAB_DOCUMENTS = "WhatsApp Business " + VISIBLE_DOCUMENTS;
    public static final String WAB_AUDIO = "WhatsApp Business " + VISIBLE_AUDIO;
    public static final String WAB_GIF = "WhatsApp Business " + VISIBLE_GIF;

    /**
     * Dot-prefixed backup subfolder names, hidden under the usual dot-file convention. They are
     * also what decodeWAFilePaths looks for, wrapped in separators, to tell which type a backup
     * path belongs to.
     */
    public static final String IMAGE = "." + VISIBLE_IMAGE;
    public static final String VIDEO = "." + VISIBLE_VIDEO;
    public static final String VOICE_NOTES = "." + VISIBLE_VOICE_NOTES;
    public static final String DOCUMENTS = "." + VISIBLE_DOCUMENTS;
    public static final String AUDIO = "." + VISIBLE_AUDIO;
    public static final String GIF = "." + VISIBLE_GIF;
    /**
     * Catch-all type for paths that match no VISIBLE_ name. Its folders are created and swept, but
     * copyFile never writes into them.
     */
    private static final String OTHER = ".Other";

    /**
     * Static and reassigned by every constructor call, so all instances and any outside readers
     * see the root chosen by the most recent construction.
     */
    public static String appFolder;
    /**
     * Name of the removed-files folder under appFolder. It holds copies whose source has
     * disappeared, pruned later by retention age.
     */
    public static String deletedFolder;
    /**
     * Name of the live-copies folder under appFolder. It holds copies whose source still existed
     * at the last check.
     */
    private static String nonDeletedFolder;
    private Context context;

    /**
     * Helper that does the actual create, copy, move and delete work. It is created in initialize
     * before createDirectories needs it.
     */
    private FilesUtils filesUtils;

    /**
     * Field initializers, including lastModifiedFilter, run before this body, so every field is
     * ready when initialize and later calls use them.
     */
    public MediaFilesHandler(Context context) {
        // Sets the static folder paths and creates the folder tree before any other method can
        // build a path from them.
        initialize(context);
    }

    /**
     * Reconciles one live-copies subfolder. A copy whose source is gone from all four roots goes
     * to the removed-files folder. A copy whose source still exists is deleted once older than
     * FILE_AGE_LIMIT, so only recent media is held while its source exists. A null listing
     * (missing or unreadable folder) does nothing.
     */
    private void checkIfAvailableElseDeleteIfOlder(File[] allFiles) {
        if (allFiles == null) return;

        // One catch covers the whole loop, so an exception on one file silently skips every file
        // after it in this folder.
        try {
            long currentTime = System.currentTimeMillis();
            for (File file : allFiles) {
                if (!isFileStillPresent(file)) {
                    // moveFile uses only the type and the name taken from this path, and rebuilds
                    // the source inside the live-copies folder, which is where this file already
                    // sits.
                    moveFile(file.getAbsolutePath());
                } else if (file.lastModified() < (currentTime - TimeLimits.FILE_AGE_LIMIT)) { // Older than FILE_AGE_LIMIT in milliseconds
                    deleteFile(file.getAbsolutePath());
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Hands every listed source file to copyFile, which decides on its own thread whether to copy
     * it. Despite the name, nothing is compared here; the existence check happens inside copyFile.
     */
    private void compareAndCopyFiles(File[] allFiles) {
        if (allFiles == null) return;

        // copyFile returns as soon as it has started a thread, so this catch only sees failures in
        // starting the threads, not in the copies themselves.
        try {
            for (File file : allFiles) {
                copyFile(file.getAbsolutePath());
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Scans 24 source folders, six media types under each of four roots: two top-level folders and
     * two under Android/media. The literal folder names spell the same strings as the WA_ and WAB_
     * constants.
     */
    private void copyMissingFiles() {
        // listFiles with lastModifiedFilter keeps only entries changed within FILE_AGE_LIMIT, so
        // older media is not copied. It returns null when the folder does not exist, which
        // compareAndCopyFiles treats as nothing to do.
        File[] waImagesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Images" + File.separator).listFiles(lastModifiedFilter);
        File[] waVideoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Video" + File.separator).listFiles(lastModifiedFilter);
        File[] waAudioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Audio" + File.separator).listFiles(lastModifiedFilter);
        File[] waVoiceNotesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Voice Notes" + File.separator).listFiles(lastModifiedFilter);
        File[] waAnimatedGifsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Animated Gifs" + File.separator).listFiles(lastModifiedFilter);
        File[] waDocumentsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Documents" + File.separator).listFiles(lastModifiedFilter);

        File[] wabImagesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Images" + File.separator).listFiles(lastModifiedFilter);
        File[] wabVideoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Video" + File.separator).listFiles(lastModifiedFilter);
        File[] wabAudioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Audio" + File.separator).listFiles(lastModifiedFilter);
        File[] wabVoiceNotesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Voice Notes" + File.separator).listFiles(lastModifiedFilter);
        File[] wabAnimatedGifsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Animated Gifs" + File.separator).listFiles(lastModifiedFilter);
        File[] wabDocumentsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Documents" + File.separator).listFiles(lastModifiedFilter);

        File[] androidWaImagesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Images" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWaVideoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Video" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWaAudioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Audio" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWaVoiceNotesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Voice Notes" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWaAnimatedGifsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Animated Gifs" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWaDocumentsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + "WhatsApp Documents" + File.separator).listFiles(lastModifiedFilter);

        File[] androidWabImagesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Images" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWabVideoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Video" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWabAudioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Audio" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWabVoiceNotesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Voice Notes" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWabAnimatedGifsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Animated Gifs" + File.separator).listFiles(lastModifiedFilter);
        File[] androidWabDocumentsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + "WhatsApp Business Documents" + File.separator).listFiles(lastModifiedFilter);

        // Every call below starts one thread per matching file, so this method returns while
        // copies may still be running.
        compareAndCopyFiles(waImagesDir);
        compareAndCopyFiles(waVideoDir);
        compareAndCopyFiles(waAudioDir);
        compareAndCopyFiles(waVoiceNotesDir);
        compareAndCopyFiles(waAnimatedGifsDir);
        compareAndCopyFiles(waDocumentsDir);

        compareAndCopyFiles(wabImagesDir);
        compareAndCopyFiles(wabVideoDir);
        compareAndCopyFiles(wabAudioDir);
        compareAndCopyFiles(wabVoiceNotesDir);
        compareAndCopyFiles(wabAnimatedGifsDir);
        compareAndCopyFiles(wabDocumentsDir);

        compareAndCopyFiles(androidWaImagesDir);
        compareAndCopyFiles(androidWaVideoDir);
        compareAndCopyFiles(androidWaAudioDir);
        compareAndCopyFiles(androidWaVoiceNotesDir);
        compareAndCopyFiles(androidWaAnimatedGifsDir);
        compareAndCopyFiles(androidWaDocumentsDir);

        compareAndCopyFiles(androidWabImagesDir);
        compareAndCopyFiles(androidWabVideoDir);
        compareAndCopyFiles(androidWabAudioDir);
        compareAndCopyFiles(androidWabVoiceNotesDir);
        compareAndCopyFiles(androidWabAnimatedGifsDir);
        compareAndCopyFiles(androidWabDocumentsDir);
    }

    /**
     * Builds the two top folders and the same seven type subfolders in each. createDirectory is
     * called on each parent before its children, so the calls work whether or not that helper
     * creates missing parents.
     */
    private void createDirectories() {
        filesUtils.createDirectory(appFolder + File.separator + nonDeletedFolder);
        filesUtils.createDirectory(appFolder + File.separator + deletedFolder);

        // These subfolders must match what getFolderName returns, because copyFile and moveFile
        // build paths from that value and would otherwise target missing folders.
        filesUtils.createDirectory(appFolder + File.separator + nonDeletedFolder + File.separator + IMAGE);
        filesUtils.createDirectory(appFolder + File.separator + nonDeletedFolder + File.separator + VIDEO);
        filesUtils.createDirectory(appFolder + File.separator + nonDeletedFolder + File.separator + GIF);
        filesUtils.createDirectory(appFolder + File.separator + nonDeletedFolder + File.separator + AUDIO);
        filesUtils.createDirectory(appFolder + File.separator + nonDeletedFolder + File.separator + DOCUMENTS);
        filesUtils.createDirectory(appFolder + File.separator + nonDeletedFolder + File.separator + VOICE_NOTES);
        filesUtils.createDirectory(appFolder + File.separator + nonDeletedFolder + File.separator + OTHER);

        filesUtils.createDirectory(appFolder + File.separator + deletedFolder + File.separator + IMAGE);
        filesUtils.createDirectory(appFolder + File.separator + deletedFolder + File.separator + VIDEO);
        filesUtils.createDirectory(appFolder + File.separator + deletedFolder + File.separator + GIF);
        filesUtils.createDirectory(appFolder + File.separator + deletedFolder + File.separator + AUDIO);
        filesUtils.createDirectory(appFolder + File.separator + deletedFolder + File.separator + DOCUMENTS);
        filesUtils.createDirectory(appFolder + File.separator + deletedFolder + File.separator + VOICE_NOTES);
        filesUtils.createDirectory(appFolder + File.separator + deletedFolder + File.separator + OTHER);
    }

    /**
     * Maps a backup path to the four places its source could live: top-level and Android/media
     * roots, each in a WA_ and a WAB_ variant. Index order is 0 and 1 for the top-level roots, 2
     * and 3 for the Android/media roots. The type comes from which dot-prefixed folder the path
     * contains.
     */
    private String[] decodeWAFilePaths(String path, String filename) {
        String[] filePaths = new String[4];
        // The separators on both sides match only a whole folder name. For example, ".../.Gallery
        // Files/.Images/a.jpg" contains "/.Images/" and so picks the image branch.
        if (path.contains(File.separator + IMAGE + File.separator)) {
            filePaths[0] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_IMAGE + File.separator + filename;
            filePaths[1] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_IMAGE + File.separator + filename;
            filePaths[2] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_IMAGE + File.separator + filename;
            filePaths[3] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_IMAGE + File.separator + filename;
        } else if (path.contains(File.separator + VIDEO + File.separator)) {
            filePaths[0] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_VIDEO + File.separator + filename;
            filePaths[1] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_VIDEO + File.separator + filename;
            filePaths[2] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_VIDEO + File.separator + filename;
            filePaths[3] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_VIDEO + File.separator + filename;
        } else if (path.contains(File.separator + AUDIO + File.separator)) {
            filePaths[0] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_AUDIO + File.separator + filename;
            filePaths[1] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_AUDIO + File.separator + filename;
            filePaths[2] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_AUDIO + File.separator + filename;
            filePaths[3] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_AUDIO + File.separator + filename;
        } else if (path.contains(File.separator + VOICE_NOTES + File.separator)) {
            filePaths[0] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_VOICE_NOTES + File.separator + filename;
            filePaths[1] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_VOICE_NOTES + File.separator + filename;
            filePaths[2] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_VOICE_NOTES + File.separator + filename;
            filePaths[3] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_VOICE_NOTES + File.separator + filename;
        } else if (path.contains(File.separator + GIF + File.separator)) {
            filePaths[0] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_GIF + File.separator + filename;
            filePaths[1] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_GIF + File.separator + filename;
            filePaths[2] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_GIF + File.separator + filename;
            filePaths[3] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_GIF + File.separator + filename;
        } else {
            filePaths[0] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_DOCUMENTS + File.separator + filename;
            filePaths[1] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_DOCUMENTS + File.separator + filename;
            filePaths[2] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_DOCUMENTS + File.separator + filename;
            filePaths[3] = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_DOCUMENTS + File.separator + filename;
        }
        return filePaths;
    }

    /**
     * Logs after calling the helper whether or not the file was really removed, because the
     * helper's result is not checked.
     */
    private void deleteFile(String path) {
        filesUtils.deleteFile(path);
        CommonUtils.logEvent(TAG, "Event", "Deleted");
    }

    /**
     * Deletes each listed file whose last-modified time lies more than retentionMillis before now.
     * Example: with a 7-day retention of 604,800,000 ms, a file modified 8 days ago is older than
     * the cutoff and is deleted, while one from 6 days ago stays.
     */
    private void deleteFileIfOlder(File[] allFiles, long retentionMillis) {
        if (allFiles == null) return;

        try {
            // Reads the clock once, so every file in this folder is judged against the same
            // cutoff.
            long currentTime = System.currentTimeMillis();
            for (File file : allFiles) {
                if (file.lastModified() < (currentTime - retentionMillis)) {
                    deleteFile(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // Unlike the other loops, a failure here is logged, though the remaining files in this
            // folder are still skipped.
            CommonUtils.logEvent(TAG, "Error", "Auto Deleting File - " + e.getMessage());
        }
    }

    /**
     * Deletes each file in deletedFiles whose name also exists in any of the three directories.
     * Each path must already end with a separator, because the file name is appended directly. The
     * result of delete is not checked.
     */
    private void deleteIfDuplicateFilesCreated(File[] deletedFiles, String path1, String path2, String path3) {
        if (deletedFiles == null) return;

        for (File deletedFile : deletedFiles) {
            File correctFile1 = new File(path1 + deletedFile.getName());
            File correctFile2 = new File(path2 + deletedFile.getName());
            File correctFile3 = new File(path3 + deletedFile.getName());

            // A matching name in any one directory is enough. File size and content are never
            // compared.
            if (correctFile1.exists() || correctFile2.exists() || correctFile3.exists()) {
                deletedFile.delete();
            }
        }
    }

    /**
     * Applies the user retention setting to every removed-files subfolder, OTHER included. A
     * retention of zero returns early and keeps all removed-file copies, whatever their age.
     */
    private void deleteOldDeletedFiles() {
        long retentionMillis = CommonUtils.getRetentionMillis(context);
        if (retentionMillis == 0) return;

        // The seven blocks below differ only in the subfolder. listFiles returns null for a
        // missing folder, and deleteFileIfOlder ignores null.
        File deletedImages = new File(appFolder + File.separator + deletedFolder + File.separator + IMAGE + File.separator);
        deleteFileIfOlder(deletedImages.listFiles(), retentionMillis);

        File deletedVideo = new File(appFolder + File.separator + deletedFolder + File.separator + VIDEO + File.separator);
        deleteFileIfOlder(deletedVideo.listFiles(), retentionMillis);

        File deletedAudio = new File(appFolder + File.separator + deletedFolder + File.separator + AUDIO + File.separator);
        deleteFileIfOlder(deletedAudio.listFiles(), retentionMillis);

        File deletedAnimatedGifs = new File(appFolder + File.separator + deletedFolder + File.separator + GIF + File.separator);
        deleteFileIfOlder(deletedAnimatedGifs.listFiles(), retentionMillis);

        File deletedVoiceNote = new File(appFolder + File.separator + deletedFolder + File.separator + VOICE_NOTES + File.separator);
        deleteFileIfOlder(deletedVoiceNote.listFiles(), retentionMillis);

        File deletedDocuments = new File(appFolder + File.separator + deletedFolder + File.separator + DOCUMENTS + File.separator);
        deleteFileIfOlder(deletedDocuments.listFiles(), retentionMillis);

        File deletedOther = new File(appFolder + File.separator + deletedFolder + File.separator + OTHER + File.separator);
        deleteFileIfOlder(deletedOther.listFiles(), retentionMillis);
    }

    /**
     * Runs until its flag is set and then never again. The flag is written only after all six type
     * passes, so an exception partway through leaves it unset and the whole pass repeats on the
     * next reCheckFiles.
     */
    private void deleteWronglyCreatedFiles() {
        if (CommonUtils.isWcfDeleted(context))
            return;
        /*

        1. Search in all files called $appFolder/.Gallery Extras/* and check for duplicated file in other location
        - /Android/media/com.whatsapp/WhatsApp/Media/*
        - /Android/media/com.whatsapp.w4b/WhatsApp Business/Media/*
         */

        // Deleting files from others to the original one which got called in correct file path also
        String albumDirectory = appFolder + File.separator + deletedFolder + File.separator + IMAGE + File.separator;
        // A null listing, from a missing folder, is ignored by deleteIfDuplicateFilesCreated.
        File[] deletedFiles = new File(albumDirectory).listFiles();

        // Only Android/media roots are probed here. The top-level roots that decodeWAFilePaths
        // also checks are not included.
        String file1AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_IMAGE + File.separator;
        String file2AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_IMAGE + File.separator;
        String file3AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WA_IMAGE + File.separator;
        deleteIfDuplicateFilesCreated(deletedFiles, file1AlbumDirectory, file2AlbumDirectory, file3AlbumDirectory);

        // The same three-directory check is repeated for each type with the matching WA_ and WAB_
        // names. .Other is not covered.
        albumDirectory = appFolder + File.separator + deletedFolder + File.separator + VIDEO + File.separator;
        deletedFiles = new File(albumDirectory).listFiles();

        file1AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_VIDEO + File.separator;
        file2AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_VIDEO + File.separator;
        file3AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WA_VIDEO + File.separator;
        deleteIfDuplicateFilesCreated(deletedFiles, file1AlbumDirectory, file2AlbumDirectory, file3AlbumDirectory);

        albumDirectory = appFolder + File.separator + deletedFolder + File.separator + AUDIO + File.separator;
        deletedFiles = new File(albumDirectory).listFiles();

        file1AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_AUDIO + File.separator;
        file2AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_AUDIO + File.separator;
        file3AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WA_AUDIO + File.separator;
        deleteIfDuplicateFilesCreated(deletedFiles, file1AlbumDirectory, file2AlbumDirectory, file3AlbumDirectory);

        albumDirectory = appFolder + File.separator + deletedFolder + File.separator + GIF + File.separator;
        deletedFiles = new File(albumDirectory).listFiles();

        file1AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_GIF + File.separator;
        file2AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_GIF + File.separator;
        file3AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WA_GIF + File.separator;
        deleteIfDuplicateFilesCreated(deletedFiles, file1AlbumDirectory, file2AlbumDirectory, file3AlbumDirectory);

        albumDirectory = appFolder + File.separator + deletedFolder + File.separator + VOICE_NOTES + File.separator;
        deletedFiles = new File(albumDirectory).listFiles();

        file1AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_VOICE_NOTES + File.separator;
        file2AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_VOICE_NOTES + File.separator;
        file3AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WA_VOICE_NOTES + File.separator;
        deleteIfDuplicateFilesCreated(deletedFiles, file1AlbumDirectory, file2AlbumDirectory, file3AlbumDirectory);

        albumDirectory = appFolder + File.separator + deletedFolder + File.separator + DOCUMENTS + File.separator;
        deletedFiles = new File(albumDirectory).listFiles();

        file1AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp" + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + WA_DOCUMENTS + File.separator;
        file2AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WAB_DOCUMENTS + File.separator;
        file3AlbumDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "media" + File.separator + "com.whatsapp.w4b" + File.separator + "WhatsApp Business" + File.separator + "Media" + File.separator + WA_DOCUMENTS + File.separator;
        deleteIfDuplicateFilesCreated(deletedFiles, file1AlbumDirectory, file2AlbumDirectory, file3AlbumDirectory);

        // Stored through CommonUtils against this context, so the one-time state outlives this
        // object.
        CommonUtils.setWcfDeletedFlag(context, true);
    }

    /**
     * Returns the last path segment, with no check that a file exists there. For a path ending in
     * a separator it is the last folder's name.
     */
    private String getFilename(String path) {
        File file = new File(path);
        return file.getName();
    }

    /**
     * Picks the backup subfolder by plain substring tests on the whole path, file name included.
     * The first match in this order wins, and a path matching none returns OTHER.
     */
    private String getFolderName(String path) {
        if (path.contains(VISIBLE_VOICE_NOTES)) {
            return VOICE_NOTES;
        } else if (path.contains(VISIBLE_VIDEO)) {
            return VIDEO;
        } else if (path.contains(VISIBLE_IMAGE)) {
            return IMAGE;
        } else if (path.contains(VISIBLE_DOCUMENTS)) {
            return DOCUMENTS;
        } else if (path.contains(VISIBLE_AUDIO)) {
            return AUDIO;
        } else if (path.contains(VISIBLE_GIF)) {
            return GIF;
        } else {
            return OTHER;
        }
    }

    /**
     * Sets the context and helper, then the static folder paths. createDirectories must come last
     * because it builds every path from those fields.
     */
    private void initialize(Context context) {
        this.context = context;
        this.filesUtils = new FilesUtils();

        // On Android 11 and later the root sits under the shared Download folder; otherwise it
        // sits directly under external storage. The flag comes from AppController, so the choice
        // is fixed at construction.
        appFolder = AppController.isAndroid11Plus ? (Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "Notification History Log") : (Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Notification History Log");

        // These names are static, so constructing any instance resets them for every instance.
        nonDeletedFolder = ".Gallery Files";
        deletedFolder = ".Gallery Extras";
        createDirectories();
    }

    /**
     * True when a same-named file exists in any of the four source roots for this backup's type.
     * The backup's own location is not checked.
     */
    private boolean isFileStillPresent(File file) {
        String[] filePaths = decodeWAFilePaths(file.getAbsolutePath(), file.getName());
        return new File(filePaths[0]).exists() || new File(filePaths[1]).exists() || new File(filePaths[2]).exists() || new File(filePaths[3]).exists();
    }

    /**
     * Sweeps each of the seven live-copies subfolders in the same way, OTHER included, so orphaned
     * copies move out and aged copies are deleted.
     */
    private void reCheckDeleteFilesAndClearNonDeletedFiles() {
        // Check for non-deleted files on normal images path and delete them if they are older than FILE_AGE_LIMIT
        // Move the file to deleted folder if the original file is not present

        File nondeletedImages = new File(appFolder + File.separator + nonDeletedFolder + File.separator + IMAGE + File.separator);
        checkIfAvailableElseDeleteIfOlder(nondeletedImages.listFiles());

        File nondeletedVideo = new File(appFolder + File.separator + nonDeletedFolder + File.separator + VIDEO + File.separator);
        checkIfAvailableElseDeleteIfOlder(nondeletedVideo.listFiles());

        File nondeletedAudio = new File(appFolder + File.separator + nonDeletedFolder + File.separator + AUDIO + File.separator);
        checkIfAvailableElseDeleteIfOlder(nondeletedAudio.listFiles());

        File nondeletedAnimatedGifs = new File(appFolder + File.separator + nonDeletedFolder + File.separator + GIF + File.separator);
        checkIfAvailableElseDeleteIfOlder(nondeletedAnimatedGifs.listFiles());

        File nondeletedVoiceNote = new File(appFolder + File.separator + nonDeletedFolder + File.separator + VOICE_NOTES + File.separator);
        checkIfAvailableElseDeleteIfOlder(nondeletedVoiceNote.listFiles());

        File nondeletedDocuments = new File(appFolder + File.separator + nonDeletedFolder + File.separator + DOCUMENTS + File.separator);
        checkIfAvailableElseDeleteIfOlder(nondeletedDocuments.listFiles());

        File nondeletedOther = new File(appFolder + File.separator + nonDeletedFolder + File.separator + OTHER + File.separator);
        checkIfAvailableElseDeleteIfOlder(nondeletedOther.listFiles());
    }

    /**
     * Queues a copy of one source file into the live-copies folder for its type, on a new thread
     * per call. The method returns before the copy runs, and failures inside the thread are not
     * reported to the caller.
     */
    public void copyFile(String path) {
        System.gc();

        // Copies on a background thread
        new Thread(() -> {
            // The type is computed on the worker thread, and the enabled check reads the setting
            // at that moment, not when copyFile was called.
            String folderName = getFolderName(path);

            // Only when file type is enabled
            if (!CommonUtils.isFileTypeEnabled(context, folderName))
                return;

            // Only the file name is kept from the source path, so same-named files from different
            // roots share one backup slot.
            String fileDestinationPath = appFolder + File.separator + nonDeletedFolder + File.separator + folderName + File.separator + getFilename(path);

            File fileDestinationFile = new File(fileDestinationPath);
            // An existing backup is never overwritten, so the first copy under a name is kept.
            // OTHER files are never copied, even when that type is enabled.
            if (!fileDestinationFile.exists() && !folderName.equals(OTHER)) {
                File file = new File(path);
                filesUtils.copyFile(file, fileDestinationFile);
            }
        }).start();
    }

    /**
     * Delegates to the helper and logs without checking its result.
     */
    public void deleteDirectory(String path) {
        filesUtils.deleteDirectory(path);
        CommonUtils.logEvent(TAG, "Event", "Directory Deleted");
    }

    /**
     * Moves the live copy for the file name in path into the removed-files folder for its type.
     * Only the type and the name are taken from path, so it accepts either a source path or a
     * backup path. A disabled type leaves the copy where it is.
     */
    public void moveFile(String path) {
        String folderName = getFolderName(path);

        // Only when file type is enabled
        if (!CommonUtils.isFileTypeEnabled(context, folderName))
            return;

        String filename = getFilename(path);
        String fileSourcePath = appFolder + File.separator + nonDeletedFolder + File.separator + folderName + File.separator + filename;
        String fileDestinationPath = appFolder + File.separator + deletedFolder + File.separator + folderName + File.separator + filename;

        File fileDestinationFile = new File(fileDestinationPath);
        // If a removed-file copy with this name already exists, nothing is moved and the live copy
        // stays. It is then seen as orphaned again on every later pass.
        if (!fileDestinationFile.exists()) {
            File fileSourceFile = new File(fileSourcePath);
            filesUtils.moveFile(fileSourceFile, fileDestinationFile);
            CommonUtils.logEvent(TAG, "Event", "Moved");
        }
    }

    /**
     * Full maintenance pass. It reconciles existing live copies, starts copies of recent sources,
     * prunes removed-file copies by retention, and finally runs the one-time duplicate cleanup.
     * Copies started by copyMissingFiles may still be running while the later steps execute.
     */
    public void reCheckFiles() {
        reCheckDeleteFilesAndClearNonDeletedFiles();
        copyMissingFiles();
        deleteOldDeletedFiles();
        deleteWronglyCreatedFiles();
    }

    /**
     * Accepts only entries modified within the last FILE_AGE_LIMIT milliseconds, matching the age
     * at which checkIfAvailableElseDeleteIfOlder drops live copies. The clock is read per entry,
     * during listFiles.
     */
    private final FileFilter lastModifiedFilter = file -> file.lastModified() > System.currentTimeMillis() - TimeLimits.FILE_AGE_LIMIT;
}
