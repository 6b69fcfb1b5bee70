package kotlin.jvm.internal;

import kotlin.reflect.KMutableProperty;

/**
 * Adds no state and forwards all five constructor arguments unchanged.
 */
public abstract class MutablePropertyReference extends PropertyReference implements KMutableProperty {
   public MutablePropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
      super(receiver, owner, name, signature, flags);
   }
}
