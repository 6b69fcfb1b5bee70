package listeners;

import model.NotificationItem;

/** Told when the user asks, from a row's options, to remove a notification from the history. */
public interface ActionListener {

    void onDeleteRequested(NotificationItem item, int position);
}
