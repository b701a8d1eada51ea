package td;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

// Static entry points that delegate to the coroutine builder implementations.
public final class Coroutines {

   public static final Job launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
         Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
      // Arguments pass through unchanged. Any defaulting belongs only to the $default variant.
      return BuildersKt.launch(scope, context, start, block);
   }

   // Variant taking a bit mask of the arguments that fall back to their defaults.
   public static Job launch$default(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object marker) {
      if ((mask & 1) != 0) context = EmptyCoroutineContext.INSTANCE;
      if ((mask & 2) != 0) start = CoroutineStart.DEFAULT;
      return BuildersKt.launch(scope, context, start, block);
   }

   public static final <T> T runBlocking(CoroutineContext context, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) throws InterruptedException {
      return BuildersKt.runBlocking(context, block);
   }

   // Variant taking a bit mask of the arguments that fall back to their defaults.
   public static Object runBlocking$default(CoroutineContext context, Function2 block, int mask, Object marker) throws InterruptedException {
      if ((mask & 1) != 0) context = EmptyCoroutineContext.INSTANCE;
      return BuildersKt.runBlocking(context, block);
   }

   /**
    * The result type is Object, not T, and the trailing continuation is forwarded as the last
    * argument.
    */
   public static final <T> Object withContext(CoroutineContext context, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block,
         Continuation<? super T> continuation) {
      return BuildersKt.withContext(context, block, continuation);
   }
}
