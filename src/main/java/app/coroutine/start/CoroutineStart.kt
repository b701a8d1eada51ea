package app.coroutine.start

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes an already created coroutine in a cancellable way; failures are reported to [fatalCompletion].
 */
@InternalCoroutinesApi
public fun Continuation<Unit>.startCoroutineCancellable(
        fatalCompletion: Continuation<*>
) = runSafely(fatalCompletion) {
    // intercepted() routes the resume through the context's dispatcher, so the body runs there and
    // not in the caller's stack frame.
    intercepted().resumeCancellableWith(Result.success(Unit))
}

@InternalCoroutinesApi
public fun <R, T> (suspend (R) -> T).startCoroutineCancellableOnCancel(
	receiver: R,
	completion: Continuation<T>,
	onCancellation: ((cause: Throwable) -> Unit)? = null
) = runSafely(completion) {
	// kotlinx.coroutines 1.10 resumes without a cancellation hook, so onCancellation is not handed on.
	createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
}

/**
 * Any throwable from starting is delivered to completion as a failure and also rethrown, so both
 * sides see it.
 */
private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        failAndRethrow(completion, e)
    }
}

// Resumes the completion with the failure and then rethrows it to the caller
private fun failAndRethrow(completion: Continuation<*>, e: Throwable) {
    completion.resumeWith(Result.failure(e))
    throw e
}
