package logging;

import timber.log.Timber;

/**
 * The app's logging calls, passed on to Timber. Nothing is written until a tree is planted;
 * messages are format strings with their arguments, as in String.format.
 */
public final class AppLogger {

    private AppLogger() {
    }

    public static void plant(Timber.Tree tree) {
        Timber.plant(tree);
    }

    /** Debug level. */
    public static void log(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void logWarning(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void logError(Throwable t) {
        Timber.e(t);
    }

    public static void logError(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }
}
