/*
 * Hands the widget host a RowsFactory for each list it binds. The factory holds the rows in a list
 * that starts empty, so getCount is 0 until the host first calls onDataSetChanged. After that,
 * getCount, getViewAt and getItemId all read the list that onDataSetChanged loaded. The provider
 * triggers a reload through notifyAppWidgetViewDataChanged.
 */
package com.ixdevex.notificationhistorylog.widgets;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import model.NotificationItem;
import notification.database.NotificationDbHelper;

/**
 * Serves the rows of CollectionAppWidgetProvider's list.
 */
public class CollectionAppWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent's widget id is not read, so every widget's factory runs the same query.
        return new RowsFactory(getApplicationContext());
    }

    /**
     * The latest notifications, as many as the widget log size (CommonUtils.getWidgetLogSize).
     */
    public static class RowsFactory implements RemoteViewsFactory {

        private final Context context;
        /**
         * Reassigned on each reload rather than filled in place, so a row list already handed out
         * is never changed by a reload.
         */
        private List<NotificationItem> rows = new ArrayList<>();

        public RowsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onDataSetChanged() {
            // The filtered query returns a list whose first element is the row list; the unchecked
            // cast assumes that element is a List of NotificationItem.
            rows = (List<NotificationItem>) NotificationDbHelper.getInstance(context).getNotificationsFiltered(
                    context, "incoming_source_widget", "incoming_package_name_all", "", false).get(0);
        }

        @Override
        public void onDestroy() {
            // Clearing is enough because a later onDataSetChanged replaces the list outright.
            rows.clear();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            NotificationItem item = rows.get(position);
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);
            row.setTextViewText(R.id.widget_row_title, item.getTitle());
            row.setTextViewText(R.id.widget_row_text, CommonUtils.fromHtmlText(item.getDescription()));
            // The timestamp must be a decimal number; otherwise Long.parseLong throws
            // NumberFormatException and the row fails to build.
            row.setTextViewText(R.id.widget_row_time, CommonUtils.getAppLabel(item.getPackageName(), context)
                    + " · " + CommonUtils.formatRelativeDate(Long.parseLong(item.getTimeStamp()), context));
            // Opens the full history at this row, through the provider's template
            row.setOnClickFillInIntent(R.id.widget_row, new Intent()
                    .putExtra("widget_click_id", item.getId())
                    .putExtra("widget_click_position", position));
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the number of distinct layouts getViewAt returns, which is only
            // widget_row.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the notification ids, which makes the stable-id claim below hold across
            // reloads.
            return rows.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
