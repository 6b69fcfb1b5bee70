package listeners;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

/** Told when the user opens or closes a group of an expandable list. */
public interface GroupToggleListener {

    void onGroupExpanded(ExpandableGroup group);

    void onGroupCollapsed(ExpandableGroup group);
}
