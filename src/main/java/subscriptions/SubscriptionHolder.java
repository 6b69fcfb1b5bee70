/*
 * Subscriber that holds only the backing list of e_2 subscriptions. add, closeSubscriptions and
 * release all pass this holder to SubscriberDefaults, which reaches the list through
 * getSubscriptions. getSubscriptions returns the field itself, so those helpers work on the stored
 * list directly.
 */
package subscriptions;

import java.util.ArrayList;
import java.util.List;

import subscribers.Subscriber;
import subscribers.SubscriberDefaults;

final class SubscriptionHolder implements Subscriber {
    private final List<com.yandex.div.core.e_2> subscriptions = new ArrayList<>();

    public SubscriptionHolder() {}

    @Override
    public void add(com.yandex.div.core.e_2 subscription) {
        SubscriberDefaults.add(this, subscription);
    }

    @Override
    public List<com.yandex.div.core.e_2> getSubscriptions() {
        return subscriptions;
    }

    @Override
    public void closeSubscriptions() {
        SubscriberDefaults.closeSubscriptions(this);
    }

    @Override
    public void release() {
        SubscriberDefaults.release(this);
    }
}
