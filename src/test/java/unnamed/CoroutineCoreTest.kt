/*
 * Exercises the coroutine core through small hand-built frames. A Frame logs each result it is
 * resumed with. A QueueDispatcher either asks for dispatch and holds tasks until runAll, or lets
 * resumes run inline. context() puts an optional dispatcher and job into a CoroutineContext. Each
 * test wraps a frame with Mp4Utils.intercepted, resumes it directly, through resumeWithValue or
 * through a CancellableContinuation, then reads the frame's log to see what arrived and when.
 */
package unnamed

import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A frame that logs what it is resumed with, then runs [body]. */
class Frame(context: CoroutineContext, val log: MutableList<Any?> = ArrayList(), val body: (Any?) -> Any? = { it }) :
    ContinuationImpl(null, context) {
    // Logs before running the body, so the input stays recorded even if the body throws; failures
    // arrive here as FailureResult values, not as thrown exceptions.
    override fun invokeSuspend(result: Any?): Any? {
        log.add(result)
        return body(result)
    }
}

/** The caller's dispatcher: keeps what it is given to run later, when it asks for dispatch. */
class QueueDispatcher(private val needed: Boolean) : CoroutineDispatcher() {
    /**
     * Filled only by dispatch; nothing in it runs until runAll is called.
     */
    val tasks = ArrayList<Runnable>()

    /**
     * With false, intercepted continuations resume inline on the calling thread and dispatch is
     * never called, as the inline tests below rely on.
     */
    override fun isDispatchNeeded() = needed

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        tasks.add(block)
    }

    /**
     * Copies and clears the queue before running it, so a task dispatched while these run waits
     * for the next runAll instead of joining this pass.
     */
    fun runAll() = tasks.toList().also { tasks.clear() }.forEach(Runnable::run)
}

/**
 * Null arguments are left out of the map, so context() with no arguments has neither interceptor
 * nor job, and intercepted then returns the frame unwrapped.
 */
fun context(dispatcher: CoroutineDispatcher? = null, job: Job? = null): CoroutineContext =
    CoroutineContext(listOfNotNull(dispatcher?.let { ContextKeys.INTERCEPTOR to it }, job?.let { ContextKeys.JOB to it }).toMap())

class CoroutineCoreTest {
    @Test
    fun interceptedWrapsAFrameInItsDispatcherOnce() {
        val frame = Frame(context(QueueDispatcher(true)))
        val wrapped = Mp4Utils.intercepted(frame)
        assertTrue(wrapped is DispatchedContinuation && wrapped.continuation === frame)
        // A second call returns the same wrapper instance, not a new one.
        assertSame(wrapped, Mp4Utils.intercepted(frame))
        val plain = Frame(context())
        assertSame(plain, Mp4Utils.intercepted(plain))
    }

    @Test
    fun resumeWithDispatchesTheValueOrTheFailure() {
        val dispatcher = QueueDispatcher(true)
        val frame = Frame(context(dispatcher))
        val continuation = Mp4Utils.intercepted(frame)
        continuation.resumeWith("value")
        // Nothing is logged yet: with a dispatcher that needs dispatch, resumeWith only queues a
        // task.
        assertEquals(emptyList<Any>(), frame.log)
        dispatcher.runAll()
        val failure = IllegalStateException("boom")
        continuation.resumeWith(FailureResult(failure))
        dispatcher.runAll()
        assertEquals("value", frame.log[0])
        // The very exception instance reaches the frame inside a FailureResult.
        assertSame(failure, (frame.log[1] as FailureResult).exception)
    }

    @Test
    fun inlineResumesQueueTheNestedOnesUntilTheOuterReturns() {
        val log = ArrayList<Any?>()
        val first = Mp4Utils.intercepted(Frame(context(QueueDispatcher(false)), log))
        val second = Mp4Utils.intercepted(Frame(context(QueueDispatcher(false)), log))
        val outer = Mp4Utils.intercepted(
            Frame(context(QueueDispatcher(false)), log) {
                first.resumeWith("first")
                Mp4Utils.resumeWithValue(second, "second")
                log.add("outer done")
            },
        )
        outer.resumeWith("outer")
        // 'outer' and 'outer done' come before 'first' and 'second': resumes made while an inline
        // resume is running are held until the outer body returns, then run in the order they were
        // made.
        assertEquals(listOf("outer", "outer done", "first", "second"), log)
        // A use count of zero shows the thread's event loop was released after draining.
        assertEquals(0L, ThreadLocalEventLoop.eventLoop().useCount)
    }

    @Test
    fun aFailingInlineResumeIsFatalAndReleasesTheLoop() {
        val broken = object : ContinuationImpl(null, context(QueueDispatcher(false))) {
            override fun invokeSuspend(result: Any?) = result

            // Overriding resumeWith itself makes the inline resume throw before invokeSuspend is
            // reached.
            override fun resumeWith(result: Any?) = throw AssertionError("bad")
        }
        val fatal = assertThrows(IllegalStateException::class.java) { Mp4Utils.intercepted(broken).resumeWith("x") }
        // The AssertionError surfaces as the cause of an IllegalStateException, and the loop's use
        // count still drops back to zero.
        assertEquals("bad", fatal.cause!!.message)
        assertEquals(0L, ThreadLocalEventLoop.eventLoop().useCount)
    }

    @Test
    fun resumeWithValueResumesWithTheCancellationOfAnInactiveJob() {
        val job = Job()
        val inline = Frame(context(QueueDispatcher(false), job))
        job.cancel(CancellationException("stop"))
        Mp4Utils.resumeWithValue(Mp4Utils.intercepted(inline), "late")
        // The value 'late' is dropped; the frame gets the job's CancellationException as a
        // FailureResult instead.
        assertEquals("stop", (inline.log.single() as FailureResult).exception.message)

        val dispatcher = QueueDispatcher(true)
        val dispatched = Frame(context(dispatcher, job))
        Mp4Utils.resumeWithValue(Mp4Utils.intercepted(dispatched), "late")
        dispatcher.runAll()
        assertEquals("stop", (dispatched.log.single() as FailureResult).exception.message)

        val active = Frame(context(QueueDispatcher(false), Job()))
        Mp4Utils.resumeWithValue(Mp4Utils.intercepted(active), "on time")
        // With an active job the value passes through unchanged.
        assertEquals(listOf("on time"), active.log)
    }

    @Test
    fun dispatchResumeResumesFromTheCancellableState() {
        val dispatcher = QueueDispatcher(true)
        val frame = Frame(context(dispatcher))
        val delegate = Mp4Utils.intercepted(frame)
        val cancellable = CancellableContinuation(delegate, 1)
        // Before any resume, getResult reports suspension.
        assertSame(CoroutineMarker.COROUTINE_SUSPENDED, cancellable.getResult())
        cancellable.resume("dispatched")
        assertEquals(emptyList<Any>(), frame.log)
        dispatcher.runAll()
        // The second 'dispatched' appears without another runAll: with these arguments
        // dispatchResume hands the stored state straight to the frame.
        Mp4Utils.dispatchResume(cancellable, delegate, true)
        assertEquals(listOf<Any?>("dispatched", "dispatched"), frame.log)

        val failed = CancellableContinuation(delegate, 1)
        failed.cancel(IllegalStateException("gone"))
        Mp4Utils.dispatchResume(failed, delegate, true)
        // A cancelled continuation delivers its cancel cause as a FailureResult.
        assertEquals("gone", (frame.log.last() as FailureResult).exception.message)
    }

    @Test
    fun aJobsCancellationReachesAWaitingContinuation() {
        val job = Job()
        val frame = Frame(context(job = job))
        val cancellable = CancellableContinuation(frame, 1)
        // Attaches the continuation to the context's job; the cancel below then resumes the frame
        // at once, since no dispatcher is involved.
        cancellable.initCancellability()
        assertSame(CoroutineMarker.COROUTINE_SUSPENDED, cancellable.getResult())
        job.cancel(CancellationException("closed"))
        assertEquals("closed", (frame.log.single() as FailureResult).exception.message)
        // Resumed once: a later resume is refused.
        assertEquals(false, cancellable.resume("late"))
    }

    @Test
    fun aReusableContinuationsSlotTakesTheCancellationWhenClaimed() {
        fun reusable(slot: Any?): Pair<DispatchedContinuation, CancellableContinuation> {
            val job = Job()
            val delegate = Mp4Utils.intercepted(Frame(context(QueueDispatcher(false), job))) as DispatchedContinuation
            // Seeds the delegate's reusable slot directly through Unsafe, to set up each of the
            // three cases below.
            UnsafeAccess.UNSAFE.putObjectVolatile(delegate, DispatchedContinuation.REUSABLE_OFFSET, slot)
            val cancellable = CancellableContinuation(delegate, 2)
            cancellable.initCancellability()
            cancellable.getResult()
            job.cancel(CancellationException("cancelled"))
            return delegate to cancellable
        }
        fun slot(delegate: DispatchedContinuation) = UnsafeAccess.UNSAFE.getObjectVolatile(delegate, DispatchedContinuation.REUSABLE_OFFSET)

        // A claimed slot takes the cancellation exception in place of the marker, and the
        // continuation is not resumed, so a later resume still succeeds.
        val (claimed, kept) = reusable(Mp4Utils.REUSABLE_CLAIMED)
        assertEquals("cancelled", (slot(claimed) as CancellationException).message)
        assertTrue(kept.resume("still waiting"))

        val recorded = IllegalStateException("earlier")
        // A slot already holding a Throwable keeps it; the new cancellation is not stored and the
        // continuation stays resumable.
        val (already, untouched) = reusable(recorded)
        assertSame(recorded, slot(already))
        assertTrue(untouched.resume("still waiting"))

        // Any other slot value is cleared to null and the cancellation takes the ordinary path:
        // the frame logs it as a FailureResult and later resumes are refused.
        val (cleared, cancelled) = reusable("other")
        assertEquals(null, slot(cleared))
        assertEquals(false, cancelled.resume("late"))
        assertEquals("cancelled", (cleared.continuation as Frame).log.single().let { (it as FailureResult).exception.message })
    }

    @Test
    fun onceHandlerPassesOnlyTheFirstFailure() {
        val failures = ArrayList<Throwable?>()
        val handler = OnceHandler { failures.add(it) }
        val first = IllegalStateException("first")
        handler.onCancellation(first)
        handler.onCancellation(IllegalStateException("second"))
        // The second failure is ignored; only the first reaches the callback.
        assertEquals(listOf<Throwable?>(first), failures)
    }
}
