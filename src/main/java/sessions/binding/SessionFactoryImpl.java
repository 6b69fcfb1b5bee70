/*
 * SessionFactory that forwards all creation arguments unchanged to SessionImpl.Companion.create,
 * so callers depend only on the interface.
 */
package sessions.binding;

import android.content.Context;

import session.Session;
import session.SessionFactory;

public final class SessionFactoryImpl implements SessionFactory {
    @Override
    public final Session create(
            Context context,
            String name,
            int type,
            Session.SessionConfig config,
            Session.SessionCallback callback) {
        return SessionImpl.Companion.create(context, name, type, config, callback);
    }
}
