/*
 * Shows one RecyclerView row per NotificationEntry with its app name, time, HTML-formatted count
 * and last notification text, and opens AdvancedHistoryActivity for the tapped app.
 * onCreateViewHolder inflates each row as an AppViewHolder and bindItem fills it. A tap on a row
 * goes through onItemClick to openNotification, which builds the intent from the entry's package
 * name. setItems replaces the whole list and redraws every row. Errors while opening are caught
 * and logged instead of being thrown.
 */
package app.history.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.activity.AdvancedHistoryActivity;

import java.util.List;

import models.NotificationEntry;

public class NotificationAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Activity activity;
    /**
     * Used as the event source name in both CommonUtils.logEvent calls.
     */
    private String tag = "Notifications Apps Adapter";
    private List<NotificationEntry> items;
    private Resources resources;
    private String blacklistedApps;

    public NotificationAppsAdapter(Activity activity, Context context, List<NotificationEntry> items, String blacklistedApps) {

        this.activity = activity;
        this.context = context;
        this.items = items;
        this.resources = context.getResources();
        this.blacklistedApps = blacklistedApps;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<NotificationEntry> notifications) {
        this.items = notifications;
        // The new list is stored by reference. notifyDataSetChanged rebinds every visible row
        // because no finer-grained change is known.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    private void bindItem(RecyclerView.ViewHolder holder, int position) {

        NotificationEntry item = items.get(position);

        // The cast holds because onCreateViewHolder creates nothing but AppViewHolder instances.
        final AppViewHolder appHolder = (AppViewHolder) holder;
        appHolder.title.setText(item.getAppName());
        appHolder.time.setText(item.getTime());
        appHolder.count.setText(CommonUtils.fromHtmlText(item.getNotificationCount()));
        appHolder.subtitle.setText(CommonUtils.fromHtmlText(item.getLastNotification()));

        // Loading the icon
        RequestOptions options = new RequestOptions()
                .centerInside()
                .placeholder(item.getIcon())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        Glide
                .with(context)
                .load("")
                .apply(options)
                .into(appHolder.icon);

        // The listener reads the position through the holder when the click happens, not the bound
        // position. A row that has moved since binding therefore opens the entry it shows now.
        appHolder.container.setOnClickListener(view -> onItemClick(holder, view));
    }

    private void onItemClick(RecyclerView.ViewHolder holder, View view) {
        try {
            // getAdapterPosition returns NO_POSITION (-1) while a row is being removed or the data
            // is changing. items.get(-1) then throws, and the catch logs the error instead of
            // letting it propagate.
            NotificationEntry entry = items.get(holder.getAdapterPosition());
            openNotification(entry);
        } catch (Exception e) {
            CommonUtils.logEvent(tag, "Error", "OnClick: " + e.getMessage());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.home_row_item_application, parent, false);
        return new AppViewHolder(view);
    }

    public void openNotification(NotificationEntry entry) {

        try {

            // Package Name to open the records.
            String packageName = entry.getPackageName();

            // The intent is built with the adapter's context but started from the activity, so it
            // needs no new-task flag.
            Intent intent = new Intent(context, AdvancedHistoryActivity.class);
            intent.putExtra("incoming_source", "incoming_source_home_activity");
            intent.putExtra("incoming_package_name", packageName);

            // Messenger packages get the contacts layout type as well as the flag. All other
            // packages only get is_messaging_app set to false.
            if (CommonUtils.isMessengerPackage(packageName)) {
                intent.putExtra(
                        "messaging_app_layout_type",
                        "messaging_app_layout_type_contacts");
                intent.putExtra("is_messaging_app", true);
            } else {
                intent.putExtra("is_messaging_app", false);
            }

            activity.startActivity(intent);
            // This runs only if startActivity returns without throwing.
            CommonUtils.logEvent(tag, "Clicked", "Notification Clicked");
        } catch (Exception e) {
            CommonUtils.logEvent(tag, "Error", "OnClick: " + e.getMessage());
        }
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {

        TextView title, subtitle, time, count;
        LinearLayout container;
        ImageView icon;
        private AppViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.imageApp_rowItem);
            title = itemView.findViewById(R.id.textViewTitle_rowItem);
            subtitle = itemView.findViewById(R.id.textViewSubtitle_rowItem);
            time = itemView.findViewById(R.id.textViewTime_rowItem);
            count = itemView.findViewById(R.id.textViewDate_rowItem);
            container = itemView.findViewById(R.id.linearContainer_rowItem);

            // Resolves the theme's selectableItemBackground to a resource id so the row shows the
            // standard touch feedback. Passing true makes it follow attribute references to the
            // final resource.
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            container.setBackgroundResource(outValue.resourceId);
        }
    }
}
