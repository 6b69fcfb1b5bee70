/*
 * Computes its value on each get call by passing the stored listener and Scheduler to
 * SessionBinder.bind. This class caches nothing between calls.
 */
package sessions.binding;

import scheduling.Scheduler;
import session.Session;
import suppliers.InstanceSupplier;

public final class BindingSupplier implements InstanceSupplier {
    public final Session.SessionListener factory;

    public final Scheduler dependency;

    public BindingSupplier(Session.SessionListener factory, Scheduler dependency) {
        this.factory = factory;
        this.dependency = dependency;
    }

    @Override
    public final Object get() {
        return SessionBinder.bind(factory, dependency);
    }
}
