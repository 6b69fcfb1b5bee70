/*
 * Prints the stack trace of a refused foreground service start.
 */
package r3;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ExceptionLogger {

    public static void logException(ForegroundServiceStartNotAllowedException e) {
        e.printStackTrace();
    }
}
