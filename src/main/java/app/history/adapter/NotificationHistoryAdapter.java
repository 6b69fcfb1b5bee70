/*
 * Displays a list of stored notifications in a RecyclerView, mixing several row kinds: ad rows,
 * per-app rows, sender group rows, date headers, chat bubbles and one trailing footer row.
 * getItemViewType chooses each row's kind from marker titles, the messagingApp flag and
 * layoutType; onCreateViewHolder inflates the matching holder, and onBindViewHolder sends it to a
 * bind method by holder class. Clicks and long presses open a bottom sheet of actions, open the
 * gallery or the detailed history screen, or copy text. The options sheet can toggle a favourite
 * in the database, open the app or its info, share a link, copy the text, or hand the item to the
 * action listener. The items list is shared, mutable state changed by setItems, insertItem,
 * removeItem and the favourite toggle, and the footer reads footerState and footerOffset, which
 * the host sets before binding.
 */
package app.history.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ads.NativeAdBinder;
import listeners.ActionListener;
import dialog.DialogBuilder;
import host.HostCallback;
import app.message.AppLabelResolver;
import model.FooterState;
import model.NotificationItem;
import r3.PremiumUtils;
import notification.database.NotificationDbHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;
import com.ixdevex.notificationhistorylog.views.activity.AdvancedHistoryActivity;
import com.ixdevex.notificationhistorylog.views.activity.SettingsActivity;
import com.ixdevex.notificationhistorylog.views.gallery.GalleryUI;
import com.telriro.premiumhelper.PremiumHelper;
import com.telriro.premiumhelper.util.p_2;

import java.util.List;
import java.util.Objects;

import me.himanshusoni.chatmessageview.ChatMessageView;

/**
 * Adapter class for the Notification History list
 */
public class NotificationHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as the category argument of each CommonUtils.logEvent call in this adapter, including
     * the calls inside the view holders.
     */
    private static final String TAG = "Notification History Adapter";

    // View type constants
    private static final int VIEW_TYPE_AD         = 1;
    /**
     * These values only need to be distinct: getItemViewType returns them and onCreateViewHolder
     * switches on them to pick a layout and holder.
     */
    private static final int VIEW_TYPE_APP        = 2;
    /**
     * Inflates the group row layout with DateHeaderViewHolder, which onBindViewHolder binds
     * through bindGroupItem.
     */
    private static final int VIEW_TYPE_DATE       = 3;
    private static final int VIEW_TYPE_MESSAGE    = 4;
    private static final int VIEW_TYPE_FOOTER     = 5;
    /**
     * Inflates the single-text date header layout with GroupViewHolder, which onBindViewHolder
     * binds through bindDateHeader.
     */
    private static final int VIEW_TYPE_GROUP      = 6;

    /**
     * Used to start activities, build dialogs and sheets, and copy to the clipboard; the
     * constructor also casts it to EmptyListener.
     */
    private Activity activity;
    /**
     * Held by reference, because the constructor and setItems store the given list without copying
     * it. insertItem, removeItem and the favourite toggle therefore change the caller's list, and
     * that list must support add, remove and set.
     */
    private List<NotificationItem> items;
    private Context context;

    private String blacklistedApps;
    /**
     * Compared with "incoming_source_favorites" to decide whether a footer row is appended and
     * whether favourite changes remove or reinsert rows.
     */
    private String incomingSource;
    /**
     * When true, layoutType decides the row types, and copied text has the strong and br tags
     * stripped from its title.
     */
    private boolean messagingApp;
    /**
     * Read by getItemViewType, getItemCount and bindFooter; only the messages and contacts layout
     * strings are tested for.
     */
    private String layoutType;

    /**
     * Receives the item and position when the move button in the options sheet is pressed.
     */
    private ActionListener actionListener;
    private EmptyListener emptyListener;
    /**
     * Star drawables chosen once by theme in the constructor, used as group icons and as the
     * chat-row icon placeholder.
     */
    private int outlinedStarRes;
    private int filledStarRes;
    /**
     * Starts in the "INIT" state, which keeps the footer hidden until setFooterState supplies a
     * real state. bindFooter writes the chosen action into it, and FooterViewHolder reads that
     * action on click and reads the premium flag when it is created.
     */
    private FooterState footerState;
    /**
     * Added to the counted items in bindFooter before comparing with the footer total; starts at
     * 0.
     */
    private int footerOffset;
    /**
     * Turns a package name into the label shown in app rows.
     */
    private AppLabelResolver appLabels;
    private Resources resources;
    public HostCallback hostCallback;

    /**
     * Interface to notify Parent Activity if list is empty
     */
    public interface EmptyListener {
        /**
         * Called by removeItem only when a removal leaves the item list empty.
         */
        void onListEmpty();
    }

    /**
     * Constructor for NotificationHistoryAdapter
     *
     * @param activity        - Activity context used for UI actions
     * @param context         - Context used for resources and preferences
     * @param items           - List of NotificationItems to be displayed
     * @param blacklistedApps - Blacklisted package names, each followed by '#'
     * @param incomingSource  - Source of this adapter
     * @param messagingApp    - Whether the messaging app layouts are used
     * @param layoutType      - Messaging app layout type
     * @param actionListener  - Action Listener for item actions
     * @param hostCallback    - Host Callback
     */
    public NotificationHistoryAdapter(
            Activity activity,
            Context context,
            List<NotificationItem> items,
            String blacklistedApps,
            String incomingSource,
            boolean messagingApp,
            String layoutType,
            ActionListener actionListener,
            HostCallback hostCallback) {

        // Every argument is stored; activity and context must be non-null, since both are
        // dereferenced during construction.
        this.activity = activity;
        this.context = context;
        this.items = items;
        // Resources are cached once here and used later for error toasts and shared link text.
        this.resources = this.context.getResources();
        this.blacklistedApps = blacklistedApps;
        this.incomingSource = incomingSource;
        this.messagingApp = messagingApp;
        this.layoutType = layoutType;
        this.footerOffset = 0;

        // Initialize footer state
        this.footerState = new FooterState(
            PremiumUtils.isPremium(),
            "INIT",
            "",
            0,
            "",
            false
        );

        this.hostCallback = hostCallback;

        // Validate activity implements EmptyListener
        try {
            // The hosting activity must implement EmptyListener. If it does not, construction
            // fails with a ClassCastException carrying a localized message instead of failing
            // later when the list empties.
            emptyListener = (EmptyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getString(R.string.error_emptylistener));
        }

        // Set after the cast check, so a failed check leaves no usable adapter.
        this.actionListener = actionListener;

        // Initialize theme-based icons
        if (CommonUtils.isDarkThemeOn(context)) {
            // A dark theme gets white stars and a light theme gets dark ones, so icons contrast
            // with the background.
            outlinedStarRes = R.drawable.ic_m_star_border_white;
            filledStarRes = R.drawable.ic_m_star_white;
        } else {
            outlinedStarRes = R.drawable.ic_m_star_border_dark;
            filledStarRes = R.drawable.ic_m_star_dark;
        }

        // Initialize app label resolver
        appLabels = new AppLabelResolver(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any unknown view type falls back to the plain app row, as VIEW_TYPE_APP does.
        switch (viewType) {
            case VIEW_TYPE_APP:
                View appView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.t_notification_history, parent, false);
                return new AppViewHolder(appView);

            case VIEW_TYPE_DATE:
                View dateView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.t_notification_history_message, parent, false);
                return new DateHeaderViewHolder(dateView);

            case VIEW_TYPE_GROUP:
                View groupView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.t_notification_history_group, parent, false);
                return new GroupViewHolder(groupView);

            case VIEW_TYPE_AD:
                View adView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.t_notification_history_ad, parent, false);
                // The ad request is started inside the holder's constructor, so ads load once per
                // created holder and not on each bind.
                return new NativeAdViewHolder(this, adView);

            case VIEW_TYPE_FOOTER:
                View footerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.t_notification_history_footer, parent, false);
                return new FooterViewHolder(footerView);

            case VIEW_TYPE_MESSAGE:
                View messageView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.t_notification_history_basic_message, parent, false);
                return new MessageViewHolder(messageView);

            default:
                View defaultView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.t_notification_history, parent, false);
                return new AppViewHolder(defaultView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder classes are separate subclasses of ViewHolder, so at most one branch matches.
        // Ad holders go to an empty bind, DateHeaderViewHolder to bindGroupItem and
        // GroupViewHolder to bindDateHeader.
        if (holder instanceof NativeAdViewHolder) {
            bindAdView(holder, position);
        } else if (holder instanceof AppViewHolder) {
            bindAppItem(holder, position);
        } else if (holder instanceof DateHeaderViewHolder) {
            bindGroupItem(holder, position);
        } else if (holder instanceof MessageViewHolder) {
            bindMessageItem(holder, position);
        } else if (holder instanceof FooterViewHolder) {
            bindFooter(holder, position);
        } else if (holder instanceof GroupViewHolder) {
            bindDateHeader(holder, position);
        }
    }

    /**
     * Set new items to the adapter and refresh the view
     *
     * @param items - List of NotificationItem to refresh
     */
    public void setItems(List<NotificationItem> items) {
        // Replaces the list reference and redraws every row, including the footer, which also
        // picks up any footer state or offset changed earlier.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Show Item Options action for chat/basic list view
     *
     * @param item      - NotificationItem to be used
     * @param position  - Position of NotificationItem
     */
    public void showItemOptions(NotificationItem item, int position) {
        // Inflated with a null parent because the sheet becomes its container through
        // setContentView below.
        View optionsView = ((LayoutInflater) activity.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.bs_notification_options, null);

        AppCompatImageView favouriteButton = optionsView.findViewById(R.id.bs_nho_favourite);
        RelativeLayout favouriteLayout = optionsView.findViewById(R.id.bs_nho_favourite_layout);
        ImageView iconView = optionsView.findViewById(R.id.bs_nho_icon);
        TextView packageName = optionsView.findViewById(R.id.bs_nho_package_name);
        TextView subTitleView = optionsView.findViewById(R.id.bs_nho_sub_title);
        TextView time = optionsView.findViewById(R.id.bs_nho_time);
        TextView titleView = optionsView.findViewById(R.id.bs_nho_title);
        TextView messageView = optionsView.findViewById(R.id.bs_nho_message);
        LinearLayout openButton = optionsView.findViewById(R.id.bs_nho_open);
        LinearLayout infoButton = optionsView.findViewById(R.id.bs_nho_info);
        LinearLayout playstoreButton = optionsView.findViewById(R.id.bs_nho_playstore);
        LinearLayout shareButton = optionsView.findViewById(R.id.bs_nho_share);
        LinearLayout moveButton = optionsView.findViewById(R.id.bs_nho_move);

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        // requireNonNull throws NullPointerException if the new sheet has no window; its layout is
        // set to full width and content height.
        Objects.requireNonNull(dialog.getWindow())
            .setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(optionsView);
        dialog.setCancelable(true);

        // Set favourite icon
        if (item.getSeenStatus().equals("notification_favourite")) {
            // The seen status doubles as the favourite flag, and it must be non-null or equals
            // throws before the sheet is shown.
            favouriteButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_favourite));
        } else {
            favouriteButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_favourite_border));
        }

        // Set app icon
        try {
            // getApplicationIcon throws NameNotFoundException for a package that is not installed,
            // and the bundled app icon is shown in that case.
            iconView.setImageDrawable(
                context.getPackageManager().getApplicationIcon(item.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            iconView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.icon));
        }

        // Set package name
        if (item.getPackageName().equals("com.ixdevex.nhl.ussd.messages")) {
            // Only this one fixed package hides the package-name line; every other package shows
            // it.
            packageName.setVisibility(View.GONE);
        } else {
            packageName.setVisibility(View.VISIBLE);
        }

        // Set app label and other details
        subTitleView.setText(CommonUtils.getAppLabel(item.getPackageName(), context));
        packageName.setText(item.getPackageName());
        titleView.setText(item.getTitle());

        // The formatted date is looked up in the database by the item's id, not taken from the
        // item's timestamp, and the helper is closed right after.
        NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
        time.setText(dbHelper.getFormattedDate(item.getId(), context));
        dbHelper.close();

        messageView.setText(item.getDescription());

        boolean appLaunchable = CommonUtils.isAppLaunchable(context, item.getPackageName());

        // The open button is first shown or hidden by package; the launchability check that
        // follows can only hide it, never show it again.
        if (item.getPackageName().equals("com.ixdevex.notificationhistorylog")) {
            openButton.setVisibility(View.GONE);
        } else {
            openButton.setVisibility(View.VISIBLE);
        }

        // A package that cannot be launched loses both the open and the info buttons.
        if (!appLaunchable) {
            openButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
        }

        // Each listener captures this call's item and position, so an index that shifts while the
        // sheet is open still points at the old row.
        dialog.show();

        // Set click listeners
        favouriteLayout.setOnClickListener(v -> toggleFavourite(item, favouriteButton, position, v));
        openButton.setOnClickListener(v -> openNotification(item, v));
        infoButton.setOnClickListener(v -> showAppInfo(item, v));
        playstoreButton.setOnClickListener(v -> openPlayStore(item, v));
        shareButton.setOnClickListener(v -> shareNotification(item, v));

        // Only premium users get a visible move button with a listener; otherwise it keeps its
        // visibility from the inflated layout.
        if (PremiumUtils.isPremium()) {
            moveButton.setVisibility(View.VISIBLE);
            moveButton.setOnClickListener(v -> moveNotification(dialog, item, position, v));
        }
    }

    /**
     * Remove an item from the list and update the view
     *
     * @param index - Position of item to be removed
     */
    public void removeItem(int index) {
        // Index must be within 0 and size minus one, or the list throws IndexOutOfBoundsException
        // before any notify. notifyItemRemoved comes after the removal, so the RecyclerView sees
        // the new count.
        items.remove(index);
        notifyItemRemoved(index);

        // Check if list is empty
        if (items.isEmpty()) {
            try {
                // emptyListener is the host activity that was cast in the constructor. Any
                // appended footer row stays, because getItemCount still adds it to an empty list.
                emptyListener.onListEmpty();
            } catch (ClassCastException e) {
                Toast.makeText(context,
                    activity.getResources().getString(R.string.error_contact_dev),
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Insert a NotificationItem to the old list and update the view
     *
     * @param notificationItem - NotificationItem to be inserted
     * @param index            - Position to insert the item
     */
    public void insertItem(NotificationItem notificationItem, int index) {
        // Index may range from 0 to the current size inclusive; notifyItemInserted shifts the
        // later rows and animates the new one.
        items.add(index, notificationItem);
        notifyItemInserted(index);
    }

    /**
     * In the favourites list the row was removed with the favourite, so it goes back in at its
     * place; elsewhere the row is only redrawn.
     */
    private void showAddedFavourite(NotificationItem notificationItem, int position) {
        // equalsIgnoreCase is called on incomingSource, so this path needs a non-null source.
        if (incomingSource.equalsIgnoreCase("incoming_source_favorites")) {
            insertItem(notificationItem, position);
        } else {
            items.set(position, notificationItem);
            notifyItemChanged(position);
        }
    }

    /**
     * The NotificationItem shown at the given position, from whichever list was set last
     *
     * @param index - Position of the item
     */
    public NotificationItem getItem(int index) {
        // Valid only for item rows; the footer position equals items.size() and would throw
        // IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public int getItemCount() {
        // A footer row is appended unless the layout is contacts or the source is favourites, and
        // null values count as neither. Example: 12 items from the home source give 13 rows; the
        // same 12 from favourites give 12.
        if ((layoutType == null || !layoutType.equals("messaging_app_layout_type_contacts")) &&
            (incomingSource == null || !incomingSource.equals("incoming_source_favorites"))) {
            return items.size() + 1; // +1 for footer
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position < items.size() guard comes first because the footer position has no backing
        // item. Ad rows are detected by their title marker before any layout check, so they take
        // the ad type in every mode.
        if (position < items.size() &&
            items.get(position).getTitle().equals("NHL_NATIVE_AD_HEADER")) {
            return VIEW_TYPE_AD;
        } else if (messagingApp) {
            // For a messaging app, layoutType must be non-null, since a switch on a null
            // String throws NullPointerException. Only the messages layout maps rows to date header,
            // message or footer types. Every other layout returns VIEW_TYPE_DATE.
            switch (layoutType) {
                case "messaging_app_layout_type_messages":
                    // Only the appended footer row sits at position items.size(), so every lower
                    // position is backed by an item.
                    if (position != items.size()) {
                        // Date header rows are marked by this exact title string. They use the
                        // group layout instead of the chat bubble.
                        if (items.get(position).getTitle().equals("NHL_MESSAGING_APP_DATE_HEADER_$#@$#%_IGNORE")) {
                            return VIEW_TYPE_GROUP;
                        }
                        return VIEW_TYPE_MESSAGE;
                    }
                    return VIEW_TYPE_FOOTER;
                default:
                    return VIEW_TYPE_DATE;
            }
        } else {
            // Example: 5 items outside a messaging app give positions 0 to 4 as app rows and
            // position 5 as the footer.
            if (position != items.size()) {
                return VIEW_TYPE_APP;
            }
            return VIEW_TYPE_FOOTER;
        }
    }

    /**
     * Update Footer Helper Status
     *
     * @param footerState - FooterState to be set
     */
    public void setFooterState(FooterState footerState) {
        // Does not notify the RecyclerView, so the footer changes only on its next bind. A footer
        // holder that already exists keeps the maxCount it computed when it was created.
        this.footerState = footerState;
    }

    /**
     * Update Footer Helper offset state
     *
     * @param offset - New value of offset
     */
    public void setFooterOffset(int offset) {
        // Also does not notify; the new offset is used at the footer's next bind.
        footerOffset = offset;
    }

    /**
     * Binds the Ad View to ViewHolder
     */
    private void bindAdView(RecyclerView.ViewHolder holder, int position) {
        // Ad binding is handled in the view holder's constructor
    }

    /**
     * Binds the Date Header to ViewHolder
     */
    private void bindDateHeader(RecyclerView.ViewHolder holder, int position) {
        // The date header shows the item's timestamp with surrounding whitespace trimmed, so the
        // timestamp must be non-null.
        NotificationItem item = items.get(position);
        GroupViewHolder groupViewHolder = (GroupViewHolder) holder;

        groupViewHolder.headerView.setText(item.getTimeStamp().trim());
    }

    /**
     * Binds an App Item to ViewHolder
     */
    private void bindAppItem(RecyclerView.ViewHolder holder, int position) {
        // Binds one plain app row. The item's package gives the label and icon, and its seen
        // status gives the favourite badge.
        NotificationItem item = items.get(position);
        AppViewHolder appViewHolder = (AppViewHolder) holder;

        String packageName = item.getPackageName();
        // The resolver maps the package name to its app label.
        String appLabel = appLabels.getAppLabel(packageName);
        String time = item.getTimeStamp();

        // The title is built as "label - time", and the HTML-parsed text goes into messageView.
        appViewHolder.titleView.setText(appLabel + " - " + time);
        // The subtitle shows the title unchanged, while the description is parsed as HTML, so tags
        // in it render as formatting.
        appViewHolder.subtitleView.setText(item.getTitle());
        appViewHolder.messageView.setText(CommonUtils.fromHtmlText(item.getDescription()));

        // Load app icon
        try {
            // The resolved app icon, or the bundled icon when the package is not installed, is
            // passed to Glide as the placeholder drawable for this load.
            Drawable appIcon = context.getPackageManager().getApplicationIcon(packageName);
            RequestOptions requestOptions = new RequestOptions()
                .centerInside()
                .placeholder(appIcon)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

            Glide.with(context)
                .load("")
                .apply(requestOptions)
                .into(appViewHolder.iconView);
        } catch (PackageManager.NameNotFoundException e) {
            RequestOptions requestOptions = new RequestOptions()
                .centerInside()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(AppCompatResources.getDrawable(context, R.drawable.icon));

            Glide.with(context)
                .load("")
                .apply(requestOptions)
                .into(appViewHolder.iconView);
        } catch (Exception e) {
            // Any other failure is only logged, and the icon view keeps whatever image it already
            // had.
            CommonUtils.logEvent(TAG, "Error ", 
                "Advanced History Item: " + e.getMessage());
        }

        // Bind favourite icon visibility
        if (item.getSeenStatus().equals("notification_favourite")) {
            // The badge is explicitly hidden for non-favourites, so a recycled holder does not
            // keep a badge from an earlier row.
            appViewHolder.favouriteIcon.setVisibility(View.VISIBLE);
        } else {
            appViewHolder.favouriteIcon.setVisibility(View.GONE);
        }

        // Set click listeners
        appViewHolder.itemLayout.setOnLongClickListener(v -> onItemLongPress(holder, v));
        // The listeners read holder.getAdapterPosition() when clicked instead of capturing
        // position, so they follow rows that moved after binding.
        appViewHolder.itemLayout.setOnClickListener(v -> onItemClick(holder, v));
    }

    /**
     * Binds a Group Item to ViewHolder
     */
    private void bindGroupItem(RecyclerView.ViewHolder holder, int position) {
        // Binds a sender group row; the item's notificationId field carries the message count as a
        // decimal string.
        NotificationItem item = items.get(position);
        DateHeaderViewHolder dateHeaderViewHolder = (DateHeaderViewHolder) holder;

        String date = item.getTimeStamp();
        // Integer.parseInt throws NumberFormatException for a non-numeric count, and that
        // exception leaves this bind unhandled.
        String count = item.getNotificationId();
 
        // Format count for display (show infinity if > 99)
        if (Integer.parseInt(count) > 99) {
            // Example: a count of "150" is shown as the infinity entity, while "42" or "99" is
            // shown as the number itself.
            count = "&#8734;";
        }

        dateHeaderViewHolder.dateView.setText(date);
        dateHeaderViewHolder.titleView.setText(item.getTitle());
        dateHeaderViewHolder.countView.setText(CommonUtils.fromHtmlText(count));
        // Every "<br>" is removed before HTML parsing, so those tags add no line breaks to the
        // preview.
        dateHeaderViewHolder.messageView.setText(
            CommonUtils.fromHtmlText(item.getDescription().replace("<br>", "")));

        // Load icon
        RequestOptions requestOptions = new RequestOptions()
            .centerInside()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        // Message groups get the filled star, and all other groups get the
        // outlined one.
        int iconRes = item.getSmallIcon().equals("notification_group_message") ?
            filledStarRes : outlinedStarRes;

        // Loaded through the activity, so Glide ties this request to the activity's lifecycle.
        Glide.with(activity)
            .load(iconRes)
            .apply(requestOptions)
            .into(dateHeaderViewHolder.iconView);

        // Set click listener
        dateHeaderViewHolder.rowLayout.setOnClickListener(v -> openAdvancedHistory(holder, v));
    }

    /**
     * Binds a Message Item to ViewHolder
     */
    private void bindMessageItem(RecyclerView.ViewHolder holder, int position) {
        // Binds one chat bubble. isShowHeader chooses between the headed form with sender, arrow,
        // icon and top margin and the bare continuation form.
        NotificationItem item = items.get(position);
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;

        String time = item.getTimeStamp();
        try {
            // Spaces become non-breaking space entities, so a time like "10:42 AM" becomes
            // "10:42&#160;AM" and stays on one line when the bubble wraps. If the timestamp is
            // null, the replace throws and time keeps its original value.
            time = time.replace(" ", "&#160;");
        } catch (Exception e) {
            // Ignored
        }

        if (!item.isShowHeader()) {
            // Collapsed state
            messageViewHolder.senderView.setVisibility(View.GONE);
            // Without a header, the sender line and bubble arrow are hidden, so the bubble reads
            // as a continuation of the one above.
            messageViewHolder.chatView.setShowArrow(false);
            // The time is appended after eight non-breaking spaces in small grey italics, inside
            // the same text as the description.
            messageViewHolder.messageView.setText(CommonUtils.fromHtmlText(
                item.getDescription() + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;<small><i><font color='#757575'>"
                    + time + "</font></i></small>"));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            // Fresh layout params replace the old ones on every bind, so a recycled headed row
            // loses its 5dp margin here.
            messageViewHolder.rowLayout.setLayoutParams(params);
            // INVISIBLE keeps the icon's space in the layout, so bare bubbles stay aligned with
            // headed ones.
            messageViewHolder.iconView.setVisibility(View.INVISIBLE);
        } else {
            // Expanded state
            messageViewHolder.senderView.setVisibility(View.VISIBLE);
            // The headed form shows the sender from the item title and turns the bubble arrow on.
            messageViewHolder.chatView.setShowArrow(true);
            messageViewHolder.senderView.setText(item.getTitle());
            // Unlike the bare form, a plain space comes before the non-breaking spaces.
            messageViewHolder.messageView.setText(CommonUtils.fromHtmlText(
                item.getDescription() + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;<small><i><font color='#757575'>"
                    + time + "</font></i></small>"));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // A 5dp top margin, converted to pixels, separates a new sender block from the rows
            // above it.
            params.setMargins(0, (int) CommonUtils.dpToPx(context, 5.0F), 0, 0);
            messageViewHolder.rowLayout.setLayoutParams(params);

            // Load icon
            RequestOptions requestOptions = new RequestOptions()
                .centerInside()
                .placeholder(outlinedStarRes)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

            // The outlined star is passed to Glide as the placeholder for the sender icon.
            Glide.with(context)
                .load("")
                .apply(requestOptions)
                .into(messageViewHolder.iconView);
            messageViewHolder.iconView.setVisibility(View.VISIBLE);
        }

        // Bind favourite icon visibility
        if (item.getSeenStatus().equals("notification_favourite")) {
            // The badge is set on both branches so recycled rows do not keep a stale badge.
            messageViewHolder.favouriteIcon.setVisibility(View.VISIBLE);
        } else {
            messageViewHolder.favouriteIcon.setVisibility(View.GONE);
        }

        // Set click listeners
        messageViewHolder.rowLayout.setOnClickListener(v -> onBodyClick(holder, v));
        // The row, bubble and text each get the same pair of handlers: a click goes through
        // handleItemClick and a long click opens the options sheet.
        messageViewHolder.chatView.setOnClickListener(v -> onChatClick(holder, v));
        messageViewHolder.messageView.setOnClickListener(v -> onTextClick(holder, v));
        messageViewHolder.rowLayout.setOnLongClickListener(v -> onBodyLongClick(holder, v));
        messageViewHolder.chatView.setOnLongClickListener(v -> onChatLongClick(holder, v));
        messageViewHolder.messageView.setOnLongClickListener(v -> onTextLongClick(holder, v));
    }

    /**
     * Binds the Footer to ViewHolder
     */
    private void bindFooter(RecyclerView.ViewHolder holder, int position) {
        // Decides whether the footer card is shown and with which text, and records in footerState
        // the action its click should take.
        FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

        try {
            // While in the constructor's "INIT" state, or when marked hidden, the card stays gone
            // and nothing else is checked.
            if (footerState.getState().equals("INIT") || footerState.isHidden()) {
                footerViewHolder.footerCard.setVisibility(View.GONE);
                return;
            }

            // The search state always hides the card.
            if (footerState.getState().equals("footer_helper_search")) {
                footerViewHolder.footerCard.setVisibility(View.GONE);
            } else {
                // Items whose description equals the date-header marker are not counted, and footerOffset
                // is added on top. Example: 20 items, 2 of them markers, offset 30 gives 48. With
                // a total of 100 that is below the total, so the footer is considered.
                int currentCount = 0;
                // Each item's description must be non-null, or equals throws into the catch below.
                for (NotificationItem item : items) {
                    if (!item.getDescription().equals("NHL_MESSAGING_APP_DATE_HEADER_$#@$#%_IGNORE")) {
                        currentCount++;
                    }
                }
                currentCount += footerOffset;

                // Once the counted rows reach the total, everything is loaded and the card is
                // hidden.
                if (currentCount < footerState.getTotal()) {
                    // maxCount is 25 for non-premium users. Example: total 20 with 15 loaded gives
                    // the settings prompt; total 40 with 30 loaded gives the premium prompt
                    // instead.
                    if (footerState.getTotal() < footerViewHolder.maxCount) {
                        // The string pair is chosen by layout, and both loaded strings are
                        // formatted with the current count and the total.
                        if ("messaging_app_layout_type_messages".equals(layoutType)) {
                            footerViewHolder.messageView.setText(context.getResources().getString(
                                R.string.footer_message_loaded_plural, currentCount, footerState.getTotal()));
                            footerViewHolder.titleView.setText(context.getResources().getString(
                                R.string.footer_message_helper_info_title) + " " + footerState.getLabel());
                        } else {
                            footerViewHolder.messageView.setText(context.getResources().getString(
                                R.string.footer_message_loaded_singular, currentCount, footerState.getTotal()));
                            footerViewHolder.titleView.setText(context.getResources().getString(
                                R.string.footer_message_helper_info_title_singular) + " " + footerState.getLabel());
                        }
                        // Stored so FooterViewHolder.onFooterClick opens settings for this card.
                        footerState.setAction("footer_helper_settings_click");
                        footerViewHolder.footerCard.setVisibility(View.VISIBLE);
                        CommonUtils.logEvent(TAG, "Footer", "Showed");
                    } else {
                        // A premium user past maxCount sees no card, since there is nothing to
                        // upgrade to.
                        if (!footerState.isPremium()) {
                            if ("messaging_app_layout_type_messages".equals(layoutType)) {
                                footerViewHolder.messageView.setText(context.getResources().getString(
                                    R.string.footer_message_loaded_plural, currentCount, footerState.getTotal()));
                                footerViewHolder.titleView.setText(context.getResources().getString(
                                    R.string.footer_premium_title_max) + " " + footerState.getLabel());
                            } else {
                                footerViewHolder.messageView.setText(context.getResources().getString(
                                    R.string.footer_message_loaded_singular, currentCount, footerState.getTotal()));
                                footerViewHolder.titleView.setText(context.getResources().getString(
                                    R.string.footer_premium_title_max_singular) + " " + footerState.getLabel());
                            }
                            footerViewHolder.footerCard.setVisibility(View.VISIBLE);
                            // Stored so the card's click opens the premium screen.
                            footerState.setAction("footer_helper_pro_version_click");
                            CommonUtils.logEvent(TAG, "Footer", "Showed");
                        } else {
                            footerViewHolder.footerCard.setVisibility(View.GONE);
                        }
                    }
                } else {
                    footerViewHolder.footerCard.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null state or description, is logged, and the card keeps its
            // previous visibility.
            CommonUtils.logEvent(TAG, "Footer", "Error : " + e.getMessage());
        }
    }

    /**
     * Show Favourite Limit dialog to non-premium users
     */
    private void showFavouriteLimitDialog() {
        // Builds a centered dialog: the positive button opens the premium screen, the negative
        // button cancels, and the neutral button gets text and color but no listener here.
        String positiveText = context.getResources().getString(R.string.premium_text);
        String negativeText = context.getResources().getString(R.string.later_text);
        String neutralText = context.getResources().getString(R.string.cancel_all);
        String title = context.getResources().getString(R.string.favourite_dialog_title);
        String message = context.getResources().getString(R.string.favourite_dialog_message);
        // The icon drawable is resolved through the application context.
        Drawable icon = AppCompatResources.getDrawable(activity.getApplicationContext(), R.drawable.ic_m_info_outline_white);

        // Built with the activity, so the dialog attaches to the current screen.
        new DialogBuilder.Builder(activity)
            .setIcon(icon)
            .setTitle(title)
            .setMessage(message)
            .setPositiveText(positiveText)
            .setNegativeText(negativeText)
            .setPositiveColor(R.color.colorGreen)
            .setPositiveListener((v, d) -> openFavouriteLimitInfo(v, d))
            .setNegativeListener((v, d) -> dismissDialog(v, d))
            .setNeutralText(neutralText)
            .setNeutralColor(R.color.colorAccentDark)
            .setNegativeColor(R.color.colorAccentDarkLight)
            .setTitleGravity(DialogBuilder.DialogGravity.CENTER)
            .setMessageGravity(DialogBuilder.DialogGravity.CENTER)
            .setButtonGravity(DialogBuilder.DialogGravity.CENTER)
            .setCancelable(true)
            .setPosition(DialogBuilder.DialogPosition.CENTER)
            .show();
    }

    /**
     * Generic click-Listener for Adapter items
     *
     * @param item     - NotificationItem attached
     * @param position - Position of NotificationItem
     */
    private void handleItemClick(NotificationItem item, int position) {
        // For packages accepted by this CommonUtils check, the description is checked for a media
        // message before the options sheet is considered.
        if (CommonUtils.isWhatsAppPackage(item.getPackageName())) {
            // Any type other than this fixed fallback string opens GalleryUI with that type and
            // returns, so the options sheet is skipped.
            String aType = CommonUtils.getMediaTypeFromMessage(item.getDescription());
            if (!aType.equals("Notificatoin History Log")) {
                activity.startActivity(new Intent(activity, GalleryUI.class)
                    .putExtra("gallery_fragment_type", aType));
                CommonUtils.logEvent(TAG, "Clicked", "Media Message");
                return;
            }
        }
        // All other items, including non-media messages from the checked packages, open the
        // options sheet.
        showItemOptions(item, position);
    }

    /**
     * OnClick-Listener for item body in layout VIEW_TYPE_MESSAGE (Chat View)
     */
    private void onBodyClick(RecyclerView.ViewHolder holder, View v) {
        // getAdapterPosition returns NO_POSITION, which is -1, while the row is being removed or
        // is not laid out; items.get then throws, and the catch only logs.
        try {
            handleItemClick(items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        } catch (Exception e) {
            CommonUtils.logEvent(TAG, "Error", "OnClick: " + e.getMessage());
        }
    }

    /**
     * OnClick-Listener for the chat view in layout VIEW_TYPE_MESSAGE (Chat View)
     */
    private void onChatClick(RecyclerView.ViewHolder holder, View v) {
        // Same route as onBodyClick, for clicks that land on the bubble itself.
        try {
            handleItemClick(items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        } catch (Exception e) {
            CommonUtils.logEvent(TAG, "Error", "OnClick: " + e.getMessage());
        }
    }

    /**
     * OnClick-Listener for text message in layout VIEW_TYPE_MESSAGE (Chat View)
     */
    private void onTextClick(RecyclerView.ViewHolder holder, View v) {
        // Same route as onBodyClick, for clicks on the message text.
        try {
            handleItemClick(items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        } catch (Exception e) {
            CommonUtils.logEvent(TAG, "Error", "OnClick: " + e.getMessage());
        }
    }

    /**
     * OnLongClick-Listener for item body in layout VIEW_TYPE_MESSAGE (Chat View)
     */
    private boolean onBodyLongClick(RecyclerView.ViewHolder holder, View v) {
        // Returning true consumes the long press, so no ordinary click fires after it.
        try {
            showItemOptions(items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        } catch (Exception e) {
            CommonUtils.logEvent(TAG, "Error", "OnLongClick: " + e.getMessage());
        }
        return true;
    }

    /**
     * OnLongClick-Listener for the chat view in layout VIEW_TYPE_MESSAGE (Chat View)
     */
    private boolean onChatLongClick(RecyclerView.ViewHolder holder, View v) {
        // Same as onBodyLongClick, for the bubble; errors are only logged.
        try {
            showItemOptions(items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        } catch (Exception e) {
            CommonUtils.logEvent(TAG, "Error", "OnLongClick: " + e.getMessage());
        }
        return true;
    }

    /**
     * OnLongClick-Listener for text in layout VIEW_TYPE_MESSAGE (Chat View)
     */
    private boolean onTextLongClick(RecyclerView.ViewHolder holder, View v) {
        // Same as onBodyLongClick, for the message text.
        try {
            showItemOptions(items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        } catch (Exception e) {
            CommonUtils.logEvent(TAG, "Error", "OnLongClick: " + e.getMessage());
        }
        return true;
    }

    /**
     * OnClick-Listener for the item layout in VIEW_TYPE_APP layout
     */
    private void onItemClick(RecyclerView.ViewHolder holder, View v) {
        // App rows open the options sheet directly, without the media check that chat rows go
        // through.
        try {
            showItemOptions(items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        } catch (Exception e) {
            CommonUtils.logEvent(TAG, "Error", "OnClick: " + e.getMessage());
        }
    }

    /**
     * OnClick-Listener for rows in layout VIEW_TYPE_DATE
     */
    private void openAdvancedHistory(RecyclerView.ViewHolder holder, View v) {
        // Unlike the chat handlers, this has no catch, so the row's position must be valid when
        // clicked.
        NotificationItem aItem = items.get(holder.getAdapterPosition());
        Intent aIntent = new Intent(activity, AdvancedHistoryActivity.class);
        // The target always opens in messages layout for the row's package and sender, with the
        // home activity as the source.
        aIntent.putExtra("is_messaging_app", true);
        aIntent.putExtra("incoming_package_name", aItem.getPackageName());
        aIntent.putExtra("incoming_source", "incoming_source_home_activity");
        aIntent.putExtra("messaging_app_layout_type", "messaging_app_layout_type_messages");
        aIntent.putExtra("messaging_app_sender_name", aItem.getTitle());
        activity.startActivity(aIntent);
    }

    /**
     * Opens the premium screen from the favourites limit dialog
     */
    private void openFavouriteLimitInfo(View v, Dialog d) {
        // Passes a fixed source key that identifies the favourites limit to the premium screen.
        PremiumUtils.openPremiumActivity(activity, "favourites_count_exceed");
    }

    /**
     * Cancels the dialog
     */
    private static void dismissDialog(View v, Dialog d) {
        // cancel runs any cancel listener of the dialog and then dismisses it.
        d.cancel();
    }

    /**
     * Add/Remove NotificationItem to/from favourite, update the old item and it's UI
     */
    private void toggleFavourite(NotificationItem notificationItem, AppCompatImageView favouriteButton, int position, View view) {
        // A favourite change counts as successful only when updateSeenStatus reports exactly one
        // updated row; any other count shows a retry toast and leaves the item unchanged.
        NotificationDbHelper aDbHelper = NotificationDbHelper.getInstance(context);
        if (notificationItem.getSeenStatus().equals("notification_favourite")) {
            if (aDbHelper.updateSeenStatus("notification_not_favourite", notificationItem.getId()) == 1) {
                notificationItem.setSeenStatus("notification_not_favourite");
                favouriteButton.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_favourite_border));
                // In the favourites list, unfavouriting removes the row at the sheet's captured
                // position; elsewhere the row is only redrawn without its badge.
                if (incomingSource.equalsIgnoreCase("incoming_source_favorites")) {
                    removeItem(position);
                } else {
                    items.set(position, notificationItem);
                    notifyItemChanged(position);
                }
                Toast.makeText(context, R.string.removed_from_favourite, Toast.LENGTH_SHORT).show();
                CommonUtils.logEvent(TAG, "Favourites", "Removed");
            } else {
                Toast.makeText(context, resources.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                CommonUtils.logEvent(TAG, "Favourites", "Error while removing");
            }
        } else {
            // Non-premium users may hold at most 10 favourites. Example: with 9 stored, adding
            // makes 10; with 10 stored, the limit dialog shows and nothing is updated.
            if (!PremiumUtils.isPremium()) {
                if (aDbHelper.countFavourites() >= 10) {
                    showFavouriteLimitDialog();
                    CommonUtils.logEvent(TAG, "Favourites", "Limit Exceed");
                } else {
                    if (aDbHelper.updateSeenStatus("notification_favourite", notificationItem.getId()) == 1) {
                        notificationItem.setSeenStatus("notification_favourite");
                        favouriteButton.setImageDrawable(
                            AppCompatResources.getDrawable(context, R.drawable.ic_favourite));
                        Toast.makeText(context, R.string.added_to_favourites, Toast.LENGTH_SHORT).show();
                        // In the favourites list this reinserts the row at the captured position,
                        // which restores a row that was removed while the same sheet stayed open.
                        showAddedFavourite(notificationItem, position);
                        CommonUtils.logEvent(TAG, "Favourites", "Added");
                    } else {
                        Toast.makeText(context, resources.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                        CommonUtils.logEvent(TAG, "Favourites", "Error while adding");
                    }
                }
            } else {
                // Premium users skip the count check entirely.
                if (aDbHelper.updateSeenStatus("notification_favourite", notificationItem.getId()) == 1) {
                    notificationItem.setSeenStatus("notification_favourite");
                    favouriteButton.setImageDrawable(
                        AppCompatResources.getDrawable(context, R.drawable.ic_favourite));
                    Toast.makeText(context, R.string.added_to_favourites, Toast.LENGTH_SHORT).show();
                    showAddedFavourite(notificationItem, position);
                    CommonUtils.logEvent(TAG, "Favourites", "Added");
                } else {
                    Toast.makeText(context, resources.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    CommonUtils.logEvent(TAG, "Favourites", "Error while adding");
                }
            }
        }
        // Reached on each non-throwing path, so the helper is closed after every toggle attempt.
        aDbHelper.close();
    }

    /**
     * Handles the open button for the specified item.
     */
    private void openNotification(NotificationItem notificationItem, View view) {
        // Premium status is refreshed first, then the notification is opened by package and id;
        // any failure is only logged.
        try {
            PremiumUtils.refreshPremiumStatus();
            String packageName = notificationItem.getPackageName();
            CommonUtils.openNotificationById(activity, context, packageName, notificationItem.getId());
            CommonUtils.logEvent(TAG, "Clicked", "Open Button");
        } catch (Exception e) {
            CommonUtils.logEvent(TAG, "Error", "Open Button");
        }
    }

    /**
     * Show App Info for the specified item.
     */
    private void showAppInfo(NotificationItem notificationItem, View view) {
        // The settings intent for the item's package is started through the stored context;
        // failures are only logged.
        try {
            PremiumUtils.refreshPremiumStatus();
            CommonUtils.logEvent(TAG, "Clicked", "Info Button");
            context.startActivity(CommonUtils.createAppSettingsIntent(context, notificationItem.getPackageName()));
        } catch (Exception e) {
            CommonUtils.logEvent(TAG, "Error", "Info Button");
        }
    }

    /**
     * Handles the Play Store button for the specified item.
     */
    private void openPlayStore(NotificationItem notificationItem, View view) {
        // If reading the package name throws, the link is built with this initial value.
        String packageName = "";
        try {
            packageName = notificationItem.getPackageName();
        } catch (Exception e) {
            // Handle silently
        }
        PremiumUtils.refreshPremiumStatus();
        // Unlike the other sheet buttons, this call has no catch around it.
        CommonUtils.shareAppLink(context, packageName, resources);
        CommonUtils.logEvent(TAG, "Clicked", "Play store Button");
    }

    /**
     * Handles the share button with the notification's text.
     */
    private void shareNotification(NotificationItem notificationItem, View view) {
        // The text is copied to the clipboard, not sent through a share intent. For a messaging
        // app, <strong>, </strong> and <br> are stripped from the sender only. Example:
        // "<strong>Alerts</strong><br>" becomes "Alerts".
        if (messagingApp) {
            // The strong and br tags are removed from the title only; the description is copied as
            // stored.
            String shareText = notificationItem.getTitle()
                .replace("<strong>", "").replace("</strong>", "").replace("<br>", "")
                + "\n\n" + notificationItem.getDescription();
            CommonUtils.copyToClipboard(activity, context, shareText);
        } else {
            // Outside a messaging app the title is copied unchanged, followed by a blank line and
            // the description.
            String shareText = notificationItem.getTitle() + "\n\n" + notificationItem.getDescription();
            CommonUtils.copyToClipboard(activity, context, shareText);
        }
    }

    /**
     * Dismisses the options sheet and passes the item to the action listener to be moved.
     */
    private void moveNotification(BottomSheetDialog dialog, NotificationItem notificationItem, int position, View view) {
        // The sheet is dismissed before onDeleteRequested runs, so it does not stay open over whatever the
        // listener does next.
        dialog.dismiss();
        // The listener receives the sheet's captured position, not a position looked up again when
        // the button is pressed.
        actionListener.onDeleteRequested(notificationItem, position);
    }

    /**
     * OnLongClick-Listener for details layout.
     */
    private boolean onItemLongPress(RecyclerView.ViewHolder holder, View v) {
        // Copies the same text that shareNotification builds, but for the row at the holder's
        // current position, and returns true to consume the long press.
        if (messagingApp) {
            String shareText = items.get(holder.getAdapterPosition()).getTitle()
                .replace("<strong>", "").replace("</strong>", "").replace("<br>", "")
                + "\n\n" + items.get(holder.getAdapterPosition()).getDescription();
            CommonUtils.copyToClipboard(activity, context, shareText);
        } else {
            String shareText = items.get(holder.getAdapterPosition()).getTitle()
                + "\n\n" + items.get(holder.getAdapterPosition()).getDescription();
            CommonUtils.copyToClipboard(activity, context, shareText);
        }
        return true;
    }

    // ViewHolder classes

    private static class DateHeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * The ids do not follow the field names: messageView is bound to t_nhg_count and countView
         * to t_nhg_time.
         */
        TextView dateView, titleView, countView, messageView;
        LinearLayout rowLayout;
        ImageView iconView;

        private DateHeaderViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.t_nhg_date);
            messageView = view.findViewById(R.id.t_nhg_count);
            titleView = view.findViewById(R.id.t_nhg_title);
            countView = view.findViewById(R.id.t_nhg_time);
            rowLayout = view.findViewById(R.id.t_nhg_row);
            iconView = view.findViewById(R.id.t_nhg_icon);
        }
    }

    /**
     * Holds only the header text view that bindDateHeader fills.
     */
    private static class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView headerView;

        private GroupViewHolder(View view) {
            super(view);
            headerView = view.findViewById(R.id.t_nh_date_header);
        }
    }

    /**
     * An inner class, because it reads the adapter's footerState and activity.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, messageView;
        CardView footerCard;
        /**
         * The upper bound on the total below which bindFooter shows the settings prompt.
         */
        int maxCount;

        private FooterViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.t_nhf_title);
            messageView = view.findViewById(R.id.t_nhf_message);
            footerCard = view.findViewById(R.id.t_nhbm_row_layout);

            try {
                // Computed once, when the holder is created, from the footerState current at that
                // moment.
                if (footerState.isPremium()) {
                    maxCount = 99999999;
                } else {
                    maxCount = 25;
                }
            } catch (Exception e) {
                maxCount = 25;
            }

            // The click handler reads the action that bindFooter stored in footerState during the
            // latest bind.
            footerCard.setOnClickListener(this::onFooterClick);
        }

        private void onFooterClick(View v) {
            // Only the pro action opens the premium screen; every other action value opens
            // settings.
            if (footerState.getAction().equals("footer_helper_pro_version_click")) {
                PremiumUtils.openPremiumActivity(
                    activity,
                    "notification_history_footer_message");
            } else {
                activity.startActivity(
                    new Intent(
                        activity,
                        SettingsActivity.class));
                CommonUtils.logEvent(TAG, "Footer", "Opened Settings");
            }
        }
    }

    /**
     * The ad request is made once per created holder; the adapter's bind method for ads does
     * nothing.
     */
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout adContainer;

        @SuppressLint("CheckResult")
        private NativeAdViewHolder(NotificationHistoryAdapter adapter, View view) {
            super(view);

            // This id is the same container id that createAdConfig passes to setContainerId.
            adContainer = view.findViewById(R.id.t_ad_mediaview_1);

            // Premium users get a hidden container and no ad request.
            if (!PremiumUtils.isPremium()) {
                NativeAdBinder config = createAdConfig(view.getContext());

                // The built config enters this chain, and onAdResult is passed to its final call.
                PremiumHelper.P()
                    .q0(config)
                    .e(this::onAdResult);
            } else {
                adContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Builds a NativeAdBinder with the banner template layout and the view id of each ad
         * element: headline, media, call to action, store, advertiser, device, price and body.
         */
        private static NativeAdBinder createAdConfig(Context context) {
            return new NativeAdBinder.Builder(context)
                .setLayoutId(R.layout.t_ad_template_banner_app)
                .setContainerId(R.id.t_ad_mediaview_1)
                .setHeadlineId(R.id.t_ad_unified_headline)
                .setMediaViewId(R.id.t_ad_mediaview_2)
                .setCallToActionId(R.id.ad_call_to_action)
                .setStoreId(R.id.t_ad_unified_store)
                .setAdvertiserId(R.id.t_ad_unified_advertiser)
                .setDeviceId(R.id.t_ad_unified_device)
                .setPriceId(R.id.t_ad_unified_price)
                .setBodyId(R.id.t_ad_unified_body)
                .build();
        }

        /**
         * Only a result that is a p_2.c_2 changes the container; any other result, and the
         * Throwable, leave it as inflated.
         */
        private void onAdResult(p_2 result, Throwable ignored) throws Exception {
            if (result instanceof p_2.c_2) {
                // The container is cleared first, so at most one ad view is in it.
                adContainer.removeAllViews();
                adContainer.addView((View) ((p_2.c_2) result).a());
            }
        }
    }

    private static class MessageViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView messageView, senderView;
        ChatMessageView chatView;
        RelativeLayout rowLayout;
        AppCompatImageView favouriteIcon;

        private MessageViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.t_nhbm_icon);
            // Again the ids do not follow the field names: messageView is bound to t_nhbm_sender
            // and senderView to t_nhg_title.
            messageView = view.findViewById(R.id.t_nhbm_sender);
            senderView = view.findViewById(R.id.t_nhg_title);
            chatView = view.findViewById(R.id.t_nhbm_chat_view);
            rowLayout = view.findViewById(R.id.t_nhbm_row_layout);
            favouriteIcon = view.findViewById(R.id.t_nhbm_favourite);
        }
    }

    /**
     * An inner class, because it uses the adapter's context to resolve a theme attribute.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        LinearLayout rippleLayout;
        AppCompatImageView favouriteIcon;
        public RelativeLayout itemLayout;
        TextView messageView, titleView, subtitleView;
        RelativeLayout contentLayout;

        private AppViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.t_nh_title);
            subtitleView = view.findViewById(R.id.t_nh_sub_title);
            messageView = view.findViewById(R.id.t_nh_info);
            iconView = view.findViewById(R.id.t_notification_history_icon);
            itemLayout = view.findViewById(R.id.t_views_history_item_layout);
            contentLayout = view.findViewById(R.id.content_layout);

            rippleLayout = view.findViewById(R.id.t_views_history_ripple_layout);
            favouriteIcon = view.findViewById(R.id.t_nh_favourite_button);

            // The borderless selectable background is resolved from the current theme, following
            // references, and set as the ripple layout's background. If the attribute is not
            // found, resourceId stays 0 and no background is set.
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            rippleLayout.setBackgroundResource(outValue.resourceId);
        }
    }
}
