package com.ixdevex.notificationhistorylog.media.monitoring;

import android.content.Context;
import android.os.FileObserver;

import com.ixdevex.notificationhistorylog.media.MediaFilesHandler;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Watches a directory tree by attaching one SingleFileObserver per directory. This object's own
 * watch is never started; it only routes events.
 */
class MediaObserver extends FileObserver {

    private String mPath;
    private int mMask;
    private List<SingleFileObserver> mObservers;
    /** Raised by each stopWatching, so a walk started before that stop starts nothing. */
    private volatile int mGeneration;
    private Context mContext;
    private String TAG = "MediaObserver";

    private MediaObserver(String path, int mask, Context context) {
        super(path, mask);
        mPath = path;
        mMask = mask;
        mContext = context;
    }

    public MediaObserver(String path, Context context) {
        this(path, FileObserver.ALL_EVENTS, context);
    }

    @Override
    public void finalize() {
        super.finalize();
    }

    @Override
    public void onEvent(int event, final String path) {
        // Masking drops the flag bits so that only plain event codes match. New or moved-in files
        // are copied and deleted ones go to moveFile. Anything under a Sent folder is ignored.
        int masked = event & FileObserver.ALL_EVENTS;
        if (masked == FileObserver.MOVED_TO ||
                masked == FileObserver.CREATE) {
            if (!path.contains(File.separator + "Sent" + File.separator))
                new MediaFilesHandler(mContext).copyFile(path);
        } else if (masked == FileObserver.DELETE) {
            if (!path.contains(File.separator + "Sent" + File.separator))
                new MediaFilesHandler(mContext).moveFile(path);
        }
    }

    @Override
    public void startWatching() {
        // The walk runs on a new thread so that large trees do not block the caller. The catches
        // cover only creating and starting that thread. Only directories that exist during the
        // walk get observers.
        final int generation = mGeneration;
        try {
            new Thread() {
                @Override
                public void run() {
                    // After a completed walk, further starts do nothing until stopWatching clears
                    // the list.
                    if (mObservers != null)
                        return;
                    List<SingleFileObserver> observers = new ArrayList<SingleFileObserver>();
                    Stack<String> stack = new Stack<>();
                    stack.push(mPath);
                    // A depth-first walk with an explicit stack, where every directory, the root
                    // included, gets an observer. Unreadable directories return null and are
                    // skipped.
                    while (!stack.isEmpty()) {
                        String parent = stack.pop();
                        if (parent != null) {
                            observers.add(new SingleFileObserver(parent, mMask));
                            File path = new File(parent);
                            File[] files = path.listFiles();
                            if (files == null) continue;
                            for (File f : files) {
                                if (f.isDirectory() && !f.getName().equals(".")
                                        && !f.getName().equals("..")) {
                                    stack.push(f.getPath());
                                }
                            }
                        }
                    }

                    synchronized (MediaObserver.this) {
                        // Nothing is started when stopWatching ran since this start, or when
                        // another walk has already published its list.
                        if (generation != mGeneration || mObservers != null)
                            return;
                        for (SingleFileObserver observer : observers) {
                            observer.startWatching();
                        }
                        // The list is published only after all observers are running.
                        mObservers = observers;
                    }
                    CommonUtils.logEvent(TAG, "Event", "Started Watching");
                }
            }.start();
        } catch (OutOfMemoryError ignored) {
            CommonUtils.logEvent(TAG, "Error", "Out of Memory Exception");
        } catch (Exception exception) {
            CommonUtils.logEvent(TAG, "Error", "StartWatching: " + exception.getMessage());
        }


    }

    @Override
    public synchronized void stopWatching() {
        // Calling this before the walk finishes, or a second time, only logs; a walk still running
        // then starts nothing.
        mGeneration++;
        if (mObservers == null) {
            CommonUtils.logEvent(TAG, "Event", "Stopped Watching");
            return;
        }
        for (SingleFileObserver observer : mObservers) {
            observer.stopWatching();
        }
        mObservers.clear();
        mObservers = null;
        CommonUtils.logEvent(TAG, "Event", "Stopped Watching");
    }

    /**
     * Watches one directory and forwards each event with a full path, because FileObserver reports
     * names relative to the watched directory.
     */
    class SingleFileObserver extends FileObserver {
        String mPath;

        public SingleFileObserver(String path) {
            this(path, FileObserver.ALL_EVENTS);
            mPath = path;
        }

        SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // For example, "/x/Media/Images" plus "a.jpg" gives "/x/Media/Images/a.jpg".
            String newPath = mPath + File.separator + path;
            MediaObserver.this.onEvent(event, newPath);
        }
    }
}
