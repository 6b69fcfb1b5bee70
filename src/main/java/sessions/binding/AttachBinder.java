/*
 * Session observer that passes each listener it receives, with the binder given at construction,
 * to SessionBinder.attach.
 */
package sessions.binding;

import session.Session;
import session.SessionObserver;

public final class AttachBinder implements SessionObserver {
    public final SessionBinder binder;

    public AttachBinder(SessionBinder binder) {
        this.binder = binder;
    }

    @Override
    public final void handle(Session.SessionListener listener) {
        SessionBinder.attach(binder, listener);
    }
}
