package kotlin.jvm.internal;

public abstract class w_2 extends y_2 implements S6.g_2 {
   public w_2(Object receiver, Class owner, String name, String signature, int flags) {
      super(receiver, owner, name, signature, flags);
   }

   @Override
   public S6.i_2.a_2 b() {
      return ((S6.g_2)this.getReflected()).b();
   }

   @Override
   protected S6.b_2 computeReflected() {
      return J_2.d(this);
   }

   @Override
   public Object invoke(Object receiver) {
      // Calling this property object with a receiver just reads the property through get.
      return this.get(receiver);
   }
}
