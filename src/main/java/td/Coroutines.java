package td;

// Static entry points that delegate to the coroutine builder implementations.
public final class Coroutines {

   public static final k1_2 launch(g0_2 scope, bd.g_2 context, i0_2 start,
         jd.p_2<? super g0_2, ? super bd.d_2<? super yc.s_2>, ? extends Object> block) {
      // Arguments pass through unchanged. Any defaulting belongs only to the $default variant.
      return i_2.a(scope, context, start, block);
   }

   // Variant taking a bit mask of the arguments that fall back to their defaults.
   public static k1_2 launch$default(g0_2 scope, bd.g_2 context, i0_2 start, jd.p_2 block, int mask, Object marker) {
      return i_2.b(scope, context, start, block, mask, marker);
   }

   public static final <T> T runBlocking(bd.g_2 context, jd.p_2<? super g0_2, ? super bd.d_2<? super T>, ? extends Object> block) {
      return h_2.a(context, block);
   }

   // Variant taking a bit mask of the arguments that fall back to their defaults.
   public static Object runBlocking$default(bd.g_2 context, jd.p_2 block, int mask, Object marker) {
      return h_2.b(context, block, mask, marker);
   }

   /**
    * The result type is Object, not T, and the trailing continuation is forwarded as the last
    * argument.
    */
   public static final <T> Object withContext(bd.g_2 context, jd.p_2<? super g0_2, ? super bd.d_2<? super T>, ? extends Object> block,
         bd.d_2<? super T> continuation) {
      return i_2.c(context, block, continuation);
   }
}
