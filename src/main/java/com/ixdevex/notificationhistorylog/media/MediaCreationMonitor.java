package com.ixdevex.notificationhistorylog.media;

import logging.AppLogger;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;

/**
 * Observes a MediaStore collection and reports changed items whose file path lies under a WhatsApp
 * or WhatsApp Business folder. The change callbacks run on the handler passed in, but the listener
 * is called on the main thread.
 */
class MediaCreationMonitor extends ContentObserver {

    private final String[] PROJECTION = new String[]{
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA
    };
    private final MediaWatch.Listener mListener;
    private ContentResolver mContentResolver;

    private String SCREEN_NAME = "Media Creation Monitor";

    MediaCreationMonitor(Handler handler, ContentResolver contentResolver, MediaWatch.Listener listener) {
        super(handler);
        mContentResolver = contentResolver;
        mListener = listener;
    }

    /**
     * Reads only the current row. Returns null when the path is outside the watched folders, so
     * callers must check the result.
     */
    private MediaDataModel createMediaFromCursor(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        if (isInWhatsAppFolder(path))
            return new MediaDataModel(name, path);
        return null;
    }

    /**
     * The second check is needed because "WhatsApp Business/" does not contain "WhatsApp/". The
     * trailing separator keeps a name like "WhatsAppX" from matching.
     */
    private boolean isInWhatsAppFolder(String path) {
        String separator = File.separator;
        return path.contains("WhatsApp" + separator) || path.contains("WhatsApp Business" + separator);
    }

    private void processMedia(Uri uri) {
        try {
            // The query runs on the observer's handler thread. Any failure, including a null path
            // reaching contains, is only logged.
            try (Cursor cursor = mContentResolver.query(uri, PROJECTION, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    MediaDataModel media = createMediaFromCursor(cursor);
                    if (media != null) {
                        // Posts the result to the main thread, so the listener never runs on the
                        // handler thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onWAFileDetected(media);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log("%s %s", SCREEN_NAME, e.getMessage());
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // Only this overload does any work. The URI names the changed item, and only its first row
        // is read.
        processMedia(uri);
    }

}
