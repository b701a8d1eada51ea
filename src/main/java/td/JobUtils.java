package td;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

// Static entry points that delegate to the job helper implementations.
public final class JobUtils {

   /**
    * Every method here forwards its arguments unchanged, and none adds checks of its own.
    */
   public static final CompletableJob createJob(Job parent) {
      return JobKt.Job(parent);
   }

   // Variant taking a bit mask of the arguments that fall back to their defaults.
   public static CompletableJob createJob$default(Job parent, int mask, Object marker) {
      return JobKt.Job((mask & 1) != 0 ? null : parent);
   }

   public static final void cancel(CoroutineContext context, CancellationException cause) {
      JobKt.cancel(context, cause);
   }

   // Variant taking a bit mask of the arguments that fall back to their defaults.
   public static void cancel$default(CoroutineContext context, CancellationException cause, int mask, Object marker) {
      JobKt.cancel(context, (mask & 1) != 0 ? null : cause);
   }

   public static final void ensureActive(CoroutineContext context) {
      JobKt.ensureActive(context);
   }

   public static final void cancelJob(Job job) {
      job.cancel((CancellationException) null);
   }
}
