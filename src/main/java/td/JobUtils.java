package td;

import java.util.concurrent.CancellationException;

// Static entry points that delegate to the job helper implementations.
public final class JobUtils {

   /**
    * Every method here forwards its arguments unchanged, and none adds checks of its own.
    */
   public static final t_2 createJob(k1_2 parent) {
      return p1_2.a(parent);
   }

   // Variant taking a bit mask of the arguments that fall back to their defaults.
   public static t_2 createJob$default(k1_2 parent, int mask, Object marker) {
      return p1_2.b(parent, mask, marker);
   }

   public static final void cancel(bd.g_2 context, CancellationException cause) {
      p1_2.c(context, cause);
   }

   // Variant taking a bit mask of the arguments that fall back to their defaults.
   public static void cancel$default(bd.g_2 context, CancellationException cause, int mask, Object marker) {
      p1_2.d(context, cause, mask, marker);
   }

   public static final void ensureActive(bd.g_2 context) {
      p1_2.e(context);
   }

   public static final void cancelJob(k1_2 job) {
      p1_2.f(job);
   }
}
