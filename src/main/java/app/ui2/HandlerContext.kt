/*
 * Runs coroutine work on an Android Handler's looper: each dispatched block is posted, and each
 * delay posts a resume runnable that cancellation removes again.
 */
package app.ui2

import android.os.Handler
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * The main dispatcher that HandlerFactory builds: runs blocks and resumes delays on the handler's
 * looper.
 */
internal class HandlerContext(private val handler: Handler) : MainDispatcher() {

	/**
	 * Immediate returns this same dispatcher, so it posts exactly as dispatch does.
	 */
	override val immediate: MainCoroutineDispatcher get() = this

	override fun dispatch(context: CoroutineContext, block: Runnable) {
		handler.post(block)
	}

	override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
		val block = Runnable { continuation.resume(Unit) }
		handler.postDelayed(block, timeMillis)
		// Removing the runnable on cancellation stops a cancelled delay from resuming later.
		continuation.invokeOnCancellation { handler.removeCallbacks(block) }
	}
}
