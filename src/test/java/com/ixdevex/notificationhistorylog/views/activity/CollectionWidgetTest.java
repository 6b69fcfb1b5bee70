/*
 * Robolectric test of the collection widget's row factory. Rows are seeded directly into the
 * database, and a widget instance is created through the shadow AppWidgetManager. The test then
 * drives the RemoteViewsFactory through onCreate and onDataSetChanged by hand, as a host would,
 * and inflates its RemoteViews to read the texts.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.TestRows;
import com.ixdevex.notificationhistorylog.TestState;
import com.ixdevex.notificationhistorylog.widgets.CollectionAppWidgetProvider;
import com.ixdevex.notificationhistorylog.widgets.CollectionAppWidgetService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The home-screen widget that lists the latest notifications. */
@RunWith(RobolectricTestRunner.class)
public class CollectionWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    @Test
    public void theWidgetListsTheLatestRowsUpToTheWidgetLogSize() {
        // A widget log size of "5" is expected to cap the list at five rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.widget_log_size), "5").commit();
        for (int i = 1; i <= 7; i++) {
            // Row i is stamped (10 - i) minutes ago. Row 7 is therefore the newest, three minutes
            // old, and row 1 the oldest, nine minutes old.
            TestRows.insert(app, "com.example.mail", "title " + i, "text " + i, System.currentTimeMillis() - (10 - i) * 60000L, "notification_not_favourite");
        }
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CollectionAppWidgetProvider.class, R.layout.widget_collection);

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(CollectionAppWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        rows.onCreate();
        rows.onDataSetChanged();
        // Seven rows capped at five, newest first: index 0 is row 7 and index 4 is row 3, so rows
        // 1 and 2 are left out.
        assertEquals(5, rows.getCount());
        // apply inflates the RemoteViews into a real view under a throwaway parent, so its
        // TextViews can be read.
        View first = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("title 7", ((TextView) first.findViewById(R.id.widget_row_title)).getText().toString());
        assertEquals("text 7", ((TextView) first.findViewById(R.id.widget_row_text)).getText().toString());
        assertEquals("title 3", ((TextView) rows.getViewAt(4).apply(app, new FrameLayout(app)).findViewById(R.id.widget_row_title)).getText().toString());
    }
}
