package com.ixdevex.notificationhistorylog.media;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Owns one started HandlerThread, which receives the MediaStore change callbacks for a single
 * listener; unregister quits it.
 */
public class MediaWatch {

    private final Listener mListener;
    private final ContentObserver mContentObserver;
    private final ContentResolver mContentResolver;
    private final Handler mHandler;
    private final HandlerThread mHandlerThread;

    public MediaWatch(ContentResolver contentResolver, Listener listener, String threadName) {
        mHandlerThread = new HandlerThread(threadName);
        // The thread must be started first, because getLooper waits until the thread's looper
        // exists.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mContentResolver = contentResolver;
        mContentObserver = new MediaCreationMonitor(mHandler, contentResolver, listener);
        mListener = listener;
    }

    public void register(Uri uri) {
        // Descendant notifications are on, so changes to individual item URIs under the collection
        // are delivered too.
        mContentResolver.registerContentObserver(uri, true, mContentObserver);
    }

    public void unregister() {
        mContentResolver.unregisterContentObserver(mContentObserver);
        mHandlerThread.quit();
    }

    public interface Listener {
        void onWAFileDetected(MediaDataModel media);
    }
}
