/*
 * Session observer that passes each listener it receives to SessionBinder.teardown.
 */
package sessions.binding;

import session.Session;
import session.SessionObserver;

public final class TeardownBinder implements SessionObserver {
    @Override
    public final void handle(Session.SessionListener listener) {
        SessionBinder.teardown(listener);
    }
}
