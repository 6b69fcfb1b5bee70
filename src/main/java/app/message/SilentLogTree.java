package app.message;

import timber.log.Timber;

// Log sink that discards every message.
public class SilentLogTree extends Timber.Tree {
    /**
     * The body is empty, so priority, tag and throwable are dropped as well.
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        
    }
}
