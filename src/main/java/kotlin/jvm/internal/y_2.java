package kotlin.jvm.internal;

/**
 * Adds no state and forwards all five constructor arguments unchanged.
 */
public abstract class y_2 extends E_2 implements S6.j_2 {
   public y_2(Object receiver, Class owner, String name, String signature, int flags) {
      super(receiver, owner, name, signature, flags);
   }
}
