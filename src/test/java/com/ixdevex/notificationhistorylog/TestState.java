package com.ixdevex.notificationhistorylog;

import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;

import com.telriro.premiumhelper.PremiumHelper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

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
        AppController.setCriticalInfoCache(null);
        NotificationsListenerServicee.pendingNotifications.clear();
        PremiumHelper.resetForTests();
        // AppCompat keeps the night mode and every activity's delegate in statics: a later test's
        // night mode change would recreate this test's activities, and AppController.attachBaseContext
        // would read this test's night mode through the old instance
        clear(AppController.class, "instance");
        empty(AppCompatDelegate.class, "sActivityDelegates");
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // FileProvider keeps each authority's roots, which lie in this test's own temporary folders
        empty(FileProvider.class, "sCache");
    }

    private static void empty(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            Object value = f.get(null);
            if (value instanceof Map) ((Map<?, ?>) value).clear();
            else ((Collection<?>) value).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
