package h3;

import java.util.concurrent.TimeUnit;

/**
 * How long copies of media whose original still exists are kept, and how far back the recheck
 * looks for media to copy.
 */
public final class TimeLimits {

    public static final long FILE_AGE_LIMIT = TimeUnit.DAYS.toMillis(3);

    private TimeLimits() {
    }
}
