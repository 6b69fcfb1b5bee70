package app.message;

import N7.a_2;

// Log sink that discards every message.
public class SilentLogTree extends a_2.c_2 {
    /**
     * The body is empty, so priority, tag and throwable are dropped as well.
     */
    @Override
    protected void l(int priority, String tag, String message, Throwable t) {
        
    }
}
