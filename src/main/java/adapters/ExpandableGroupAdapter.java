/*
 * Flattens the blacklist groups into one list: each group gives a header row, followed by one row
 * per app while the group is expanded. The expanded flags are the only layout state.
 * headerPosition and locate both walk them to map between group indexes and list positions, so
 * every flag change must be paired with the matching insert or remove notification. A header tap
 * toggles its group, the select-all box ticks or unticks all the group's apps, and an app tap
 * flips that app and recomputes the group's all-selected flag. Opening a group also asks the
 * RowMoveListener to scroll and tells the optional GroupToggleListener.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.views.blacklistApps.BlacklistGroups;
import com.ixdevex.notificationhistorylog.views.blacklistApps.BlacklistedApplicationDetailsModel;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

import listeners.GroupToggleListener;

/**
 * The blacklist groups as one list: a header row per group (tap to open or close it, with a
 * select-all box while its header is shown) followed, while it is open, by one row per app (tap to
 * tick or untick it).
 */
public class ExpandableGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_GROUP = 0;
    private static final int TYPE_APP = 1;

    private final List<BlacklistGroups> groups;
    private final RowMoveListener scrollRequestListener;
    /**
     * One flag per group, indexed like groups and sized from the list's length at construction;
     * all start false, so the list begins with headers only.
     */
    private final boolean[] expanded;
    /**
     * Optional; toggleGroup checks it for null before each call.
     */
    private GroupToggleListener groupToggleListener;

    public ExpandableGroupAdapter(List<BlacklistGroups> groups, RowMoveListener scrollRequestListener, Context context) {
        this.groups = groups;
        this.scrollRequestListener = scrollRequestListener;
        this.expanded = new boolean[groups.size()];
    }

    public void setGroupToggleListener(GroupToggleListener groupToggleListener) {
        this.groupToggleListener = groupToggleListener;
    }

    public List<BlacklistGroups> getGroups() {
        return groups;
    }

    /** Shows the group's header controls while it is open. */
    public void updateGroupState(ExpandableGroup group, boolean expanded) {
        ((BlacklistGroups) group).setShowHeader(expanded);
        // indexOf finds the group in the list so that its header row, the one holding the
        // select-all box, is redrawn.
        notifyItemChanged(headerPosition(groups.indexOf(group)));
    }

    public void expandGroup(int groupIndex) {
        // Only a closed group is toggled, so calling this on an open group leaves it open instead
        // of closing it.
        if (!expanded[groupIndex]) {
            toggleGroup(groupIndex);
        }
    }

    /** Sets the group's select-all box; the apps' own ticks are left as they are. */
    public void setSelectAll(boolean allSelected, int groupIndex) {
        groups.get(groupIndex).setAllSelected(allSelected);
        notifyItemChanged(headerPosition(groupIndex));
    }

    private void toggleGroup(int groupIndex) {
        BlacklistGroups group = groups.get(groupIndex);
        // The header position depends only on earlier groups, so it is the same before and after
        // the flag flips; the rows to insert or remove start right after it.
        int header = headerPosition(groupIndex);
        expanded[groupIndex] = !expanded[groupIndex];
        if (expanded[groupIndex]) {
            // Example: group 0 is open with 3 apps, so group 1's header is at 4; opening group 1
            // with 2 apps inserts positions 5 and 6 and asks to scroll from 4 to 6.
            notifyItemRangeInserted(header + 1, group.getItemCount());
            scrollRequestListener.onScrollRequested(header, header + group.getItemCount());
            if (groupToggleListener != null) groupToggleListener.onGroupExpanded(group);
        } else {
            // Removal uses the same count as insertion, so the group's item count must not change
            // while it is open, or the positions would fall out of step.
            notifyItemRangeRemoved(header + 1, group.getItemCount());
            if (groupToggleListener != null) groupToggleListener.onGroupCollapsed(group);
        }
    }

    /** Ticks or unticks every app of the group. */
    private void selectAll(int groupIndex, boolean selected) {
        BlacklistGroups group = groups.get(groupIndex);
        for (BlacklistedApplicationDetailsModel app : group.getItems()) {
            app.setSelected(selected);
        }
        group.setAllSelected(selected);
        // A closed group has no app rows in the list, so only its header is refreshed; an open
        // group refreshes its header and all its app rows.
        notifyItemRangeChanged(headerPosition(groupIndex), 1 + (expanded[groupIndex] ? group.getItemCount() : 0));
    }

    private void toggleApp(int groupIndex, BlacklistedApplicationDetailsModel app) {
        BlacklistGroups group = groups.get(groupIndex);
        app.setSelected(!app.isSelected());
        // The group counts as all selected only when every app is ticked; an empty group comes out
        // as all selected, because the loop never clears the flag.
        boolean allSelected = true;
        for (BlacklistedApplicationDetailsModel item : group.getItems()) {
            allSelected = allSelected && item.isSelected();
        }
        group.setAllSelected(allSelected);
        // The range covers the app rows too, which holds because app rows, and so this tap, exist
        // only while the group is open.
        notifyItemRangeChanged(headerPosition(groupIndex), 1 + group.getItemCount());
    }

    /**
     * Adds one row per earlier group plus its app count when open. Example: groups of 3 and 2 apps
     * with the first open give index 1 → 1 + 3 = 4, and index 2 (past the last group) → 4 + 1 = 5,
     * which getItemCount uses as the total.
     */
    private int headerPosition(int groupIndex) {
        int position = 0;
        for (int i = 0; i < groupIndex; i++) {
            position += 1 + (expanded[i] ? groups.get(i).getItemCount() : 0);
        }
        return position;
    }

    /** The group index and the app index in it (-1 for the header) of a list position. */
    private int[] locate(int position) {
        // Subtracts each group's row span until the position falls inside one; offset 0 in a span
        // is the header, giving app index -1. Example: with spans 4 and 1, position 2 gives {0,
        // 1}, the second app of group 0, and position 4 gives {1, -1}.
        for (int i = 0; i < groups.size(); i++) {
            int size = 1 + (expanded[i] ? groups.get(i).getItemCount() : 0);
            if (position < size) {
                return new int[]{i, position - 1};
            }
            position -= size;
        }
        // Reached only for positions at or past the total row count.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getItemCount() {
        return headerPosition(groups.size());
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_GROUP : TYPE_APP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GROUP) {
            return new GroupViewHolder(inflater.inflate(R.layout.row_blacklist_group, parent, false));
        }
        return new AppViewHolder(inflater.inflate(R.layout.row_blacklist_app, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] location = locate(position);
        // The group index captured by the click lambdas below stays valid across expansion, since
        // opening and closing move rows but never reorder groups.
        int groupIndex = location[0];
        BlacklistGroups group = groups.get(groupIndex);
        if (holder instanceof GroupViewHolder) {
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            groupHolder.icon.setImageDrawable(group.getIcon());
            groupHolder.title.setText(group.getTitle());
            groupHolder.selectAll.setChecked(group.isAllSelected());
            // The box stays hidden unless updateGroupState has set the group's header flag.
            groupHolder.selectAll.setVisibility(group.isShowHeader() ? View.VISIBLE : View.GONE);
            // A CheckBox has already flipped its checked state when its click listener runs, so
            // isChecked gives the new value to apply to every app.
            groupHolder.selectAll.setOnClickListener(v -> selectAll(groupIndex, groupHolder.selectAll.isChecked()));
            groupHolder.itemView.setOnClickListener(v -> toggleGroup(groupIndex));
        } else {
            AppViewHolder appHolder = (AppViewHolder) holder;
            BlacklistedApplicationDetailsModel app = group.getItems().get(location[1]);
            appHolder.icon.setImageDrawable(app.getIcon());
            appHolder.name.setText(app.getAppName());
            appHolder.packageName.setText(app.getPackageName());
            appHolder.selected.setChecked(app.isSelected());
            // The app model itself is captured, so the tap flips this app even if rows have
            // shifted since binding.
            appHolder.itemView.setOnClickListener(v -> toggleApp(groupIndex, app));
        }
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final CheckBox selectAll;

        GroupViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.group_icon);
            title = view.findViewById(R.id.group_title);
            selectAll = view.findViewById(R.id.group_select_all);
        }
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView packageName;
        final CheckBox selected;

        AppViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.app_icon);
            name = view.findViewById(R.id.app_name);
            packageName = view.findViewById(R.id.app_package);
            selected = view.findViewById(R.id.app_selected);
        }
    }
}
