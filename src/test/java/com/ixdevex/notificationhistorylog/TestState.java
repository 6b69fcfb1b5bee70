package com.ixdevex.notificationhistorylog;

import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;
import androidx.work.impl.WorkManagerImpl;

import com.telriro.premiumhelper.PremiumHelper;

import java.lang.reflect.Field;

import notification.database.NotificationDbHelper;

/**
 * Robolectric gives each test a new application (AppController.onCreate runs again); call reset()
 * after each test so that the next one starts without this one's static state.
 */
public final class TestState {

    public static void reset() {
        clear(NotificationDbHelper.class, "instance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        AppController.setNotificationCache(null);
        NotificationsListenerServicee.pendingNotifications.clear();
        PremiumHelper.resetForTests();
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
