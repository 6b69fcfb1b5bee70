package com.ixdevex.notificationhistorylog.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.views.activity.AdvancedHistoryActivity;

/**
 * Home-screen widget listing the latest notifications, as many as the widget log size. Its rows
 * come from CollectionAppWidgetService; tapping one opens the full history at that row.
 */
public class CollectionAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds)
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    }

    static RemoteViews buildViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_collection);

        Intent adapter = new Intent(context, CollectionAppWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A data URI of its own keeps each widget's adapter apart
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, adapter);
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // Each row fills in its id and position
        Intent history = new Intent(context, AdvancedHistoryActivity.class)
                .putExtra("incoming_source", "incoming_source_widget")
                .putExtra("incoming_package_name", "incoming_package_name_all");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        views.setPendingIntentTemplate(R.id.widget_list,
                PendingIntent.getActivity(context, appWidgetId, history, flags));
        return views;
    }

    private static int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, CollectionAppWidgetProvider.class));
    }

    /**
     * Rebuilds every placed widget; with reloadRows its list reads the history again.
     */
    public static void updateWidgets(Context context, boolean reloadRows) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = getWidgetIds(context);
        for (int id : ids)
            manager.updateAppWidget(id, buildViews(context, id));
        if (reloadRows)
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }

    public static void updateWidgets(Context context) {
        updateWidgets(context, true);
    }

    public static void refreshWidgets(Context context, boolean reloadRows) {
        updateWidgets(context, reloadRows);
    }

    public static void refreshWidgets(Context context) {
        updateWidgets(context, true);
    }

    public static void refresh(Context context, boolean reloadRows) {
        updateWidgets(context, reloadRows);
    }

    /**
     * Sends the system's widget update broadcast to this provider for every placed widget.
     */
    public static void broadcastUpdate(Context context) {
        context.sendBroadcast(new Intent(context, CollectionAppWidgetProvider.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getWidgetIds(context)));
    }
}
