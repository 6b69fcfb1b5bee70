package com.ixdevex.notificationhistorylog.media.monitoring;

/**
 * This final class declares no fields or methods and cannot be subclassed.
 */
public final class MediaPlaceholder {
}
