/*
 * A mutable property reference with one receiver, passing its five constructor arguments up
 * unchanged. Its getter comes from the reflected property, which computeReflected builds through
 * Reflection.mutableProperty1.
 */
package kotlin.jvm.internal;

import kotlin.reflect.KCallable;
import kotlin.reflect.KMutableProperty1;
import kotlin.reflect.KProperty1;

public abstract class MutablePropertyReference1 extends MutablePropertyReference implements KMutableProperty1 {
   public MutablePropertyReference1(Object receiver, Class owner, String name, String signature, int flags) {
      super(receiver, owner, name, signature, flags);
   }

   @Override
   public KProperty1.Getter getGetter() {
      // The cast expects getReflected to yield the KMutableProperty1 that computeReflected built.
      return ((KMutableProperty1)this.getReflected()).getGetter();
   }

   @Override
   protected KCallable computeReflected() {
      return Reflection.mutableProperty1(this);
   }

   @Override
   public Object invoke(Object receiver) {
      // Calling this property object with a receiver just reads the property through get.
      return this.get(receiver);
   }
}
