package unnamed

import java.util.ArrayDeque
import java.util.concurrent.CancellationException

/** An immutable set of elements, each stored under its key. */
class CoroutineContext(private val elements: Map<Any, Any> = emptyMap()) {
    constructor(key: Any, element: Any) : this(mapOf(key to element))

    fun get(key: Any): Any? = elements[key]

    /** On a clash of keys the element of [other] wins. */
    fun plus(other: CoroutineContext): CoroutineContext = CoroutineContext(elements + other.elements)
}

/** The keys under which the runtime finds a context's job and its dispatcher. */
object ContextKeys {
    @JvmField
    val JOB = NamedSymbol("Job", 0)

    @JvmField
    val INTERCEPTOR = NamedSymbol("ContinuationInterceptor", 0)
}

interface Continuation {
    fun getContext(): CoroutineContext

    fun resumeWith(result: Any?)
}

interface CallerFrame {
    fun getCallerFrame(): CallerFrame?
}

/** A suspended frame: resuming it runs [invokeSuspend] and, unless that suspends again, resumes its completion. */
abstract class ContinuationImpl(@JvmField val completion: Continuation?, @JvmField val context: CoroutineContext) :
    Continuation, CallerFrame {
    constructor(completion: Continuation) : this(completion, completion.getContext())

    @JvmField
    var intercepted: Continuation? = null

    abstract fun invokeSuspend(result: Any?): Any?

    override fun getContext(): CoroutineContext = context

    override fun getCallerFrame(): CallerFrame? = completion as? CallerFrame

    override fun resumeWith(result: Any?) {
        val outcome = try {
            invokeSuspend(result).also { if (it === CoroutineMarker.COROUTINE_SUSPENDED) return }
        } catch (e: Throwable) {
            FailureResult(e)
        }
        completion?.resumeWith(outcome)
    }
}

object CoroutineMarker {
    @JvmField
    val COROUTINE_SUSPENDED = NamedSymbol("COROUTINE_SUSPENDED", 0)
}

/** A failed result: what a continuation is resumed with when the work it waited for threw. */
class FailureResult(@JvmField val exception: Throwable)

object Results {
    @JvmStatic
    fun exceptionOrNull(result: Any?): Throwable? = (result as? FailureResult)?.exception
}

/** A failed state, as a task keeps it until it resumes its continuation. */
class ExceptionalResult(@JvmField val cause: Throwable, @JvmField val handled: Boolean)

abstract class CoroutineDispatcher {
    abstract fun isDispatchNeeded(): Boolean

    abstract fun dispatch(context: CoroutineContext, block: Runnable)
}

/** A resume waiting to run: [run] takes the state and resumes the delegate's continuation with it. */
abstract class QueuedTask(@JvmField var resumeMode: Int) : Runnable {
    abstract fun getDelegate(): Continuation

    abstract fun takeState(): Any?

    /** Releases what a state resumed as cancelled holds; a plain state holds nothing. */
    open fun onCancellation(state: Any?, cause: CancellationException?) {
    }

    open fun getExceptionalResult(state: Any?): Throwable? = (state as? ExceptionalResult)?.cause

    open fun getSuccessfulResult(state: Any?): Any? = state

    fun handleFatalException(exception: Throwable, cause: Throwable?) {
        val error = IllegalStateException("Fatal exception in coroutines machinery for $this", exception)
        cause?.let(error::addSuppressed)
        throw error
    }

    override fun run() {
        val delegate = getDelegate()
        val frame = if (delegate is DispatchedContinuation) delegate.continuation else delegate
        try {
            val state = takeState()
            val exception = getExceptionalResult(state)
            // A cancellable resume whose job is no longer active resumes with the job's cancellation.
            val job = if (resumeMode == 1) frame.getContext().get(ContextKeys.JOB) as Job? else null
            if (exception == null && job != null && !job.isActive) {
                val cancellation = job.getCancellationException()
                onCancellation(state, cancellation)
                frame.resumeWith(FailureResult(cancellation))
            } else {
                frame.resumeWith(if (exception != null) FailureResult(exception) else getSuccessfulResult(state))
            }
        } catch (e: Throwable) {
            handleFatalException(e, null)
        }
    }
}

/** The tasks an unconfined loop runs after the resume in progress. */
class TaskQueue : ArrayDeque<QueuedTask>()

/** A thread's loop of unconfined resumes; a use count of 1 shl 32 or more means one is running. */
class EventLoop {
    @JvmField
    var useCount = 0L

    @JvmField
    var unconfinedQueue: TaskQueue? = null

    fun incrementUseCount(unconfined: Boolean) {
        useCount += if (unconfined) 1L shl 32 else 1L
    }

    /** Ends an unconfined use. */
    fun decrementUseCount() {
        useCount -= 1L shl 32
    }

    /** Runs the next queued task; false when none is queued. */
    fun processUnconfinedEvent(): Boolean {
        val task = unconfinedQueue?.pollFirst() ?: return false
        task.run()
        return true
    }
}

object ThreadLocalEventLoop {
    private val loops = ThreadLocal.withInitial { EventLoop() }

    @JvmStatic
    fun eventLoop(): EventLoop = loops.get()
}

/** Something that runs in a context. */
fun interface CoroutineScopeFn {
    fun getContext(): CoroutineContext
}

object UndispatchedSupport {
    /** Returns the outermost frame of [frame]'s chain that runs in [context]: the completion that ends under it. */
    @JvmStatic
    fun updateCompletion(frame: CallerFrame, context: CoroutineContext): CallerFrame {
        var outermost = frame
        var next = frame.getCallerFrame()
        while (next is Continuation && next.getContext() === context) {
            outermost = next
            next = next.getCallerFrame()
        }
        return outermost
    }
}

/** Runs its registered handlers once, when it is cancelled. */
open class Job {
    private val handlers = ArrayList<FutureBase>()

    @Volatile
    private var cancellation: CancellationException? = null

    val isActive: Boolean
        get() = cancellation == null

    fun getCancellationException(): CancellationException =
        cancellation ?: throw IllegalStateException("Job is still active")

    /** A handler registered after the cancellation runs at once. */
    fun invokeOnCancellation(handler: FutureBase) {
        handler.owner = this
        val cause = synchronized(handlers) { cancellation.also { if (it == null) handlers.add(handler) } }
        if (cause != null) handler.onCancellation(cause)
    }

    fun removeHandler(handler: FutureBase) {
        synchronized(handlers) { handlers.remove(handler) }
    }

    open fun cancel(cause: CancellationException?) {
        val cancellation = cause ?: CancellationException("Job was cancelled")
        val registered = synchronized(handlers) {
            if (this.cancellation != null) return
            this.cancellation = cancellation
            handlers.toList().also { handlers.clear() }
        }
        registered.forEach { it.onCancellation(cancellation) }
    }
}

/** A handler a job runs when it is cancelled. */
abstract class FutureBase {
    @JvmField
    var owner: Job? = null

    fun job(): Job = owner!!

    abstract fun onCancellation(cause: Throwable?)
}

fun interface FailureListener {
    fun onFailure(e: Throwable?)
}

interface Waiter

class WaiterEntry(@JvmField val waiter: Waiter)

interface CancellableState

/**
 * A continuation that may be resumed or cancelled once. [getResult] returns COROUTINE_SUSPENDED until
 * then; a later resume goes to the delegate through [Mp4Utils.dispatchResume].
 */
class CancellableContinuation(@JvmField val delegate: Continuation, resumeMode: Int) : QueuedTask(resumeMode), Waiter {
    private val lock = Any()
    private var state: Any? = ACTIVE
    private var suspended = false
    private var relay: CancellationRelay? = null

    override fun getDelegate(): Continuation = delegate

    override fun takeState(): Any? = synchronized(lock) { state }

    /** Registers a relay on the context's job, so that the job's cancellation cancels this. */
    fun initCancellability() {
        val job = delegate.getContext().get(ContextKeys.JOB) as Job? ?: return
        relay = CancellationRelay(this).also(job::invokeOnCancellation)
    }

    fun isReusable(): Boolean = resumeMode == 2 && delegate is DispatchedContinuation

    fun getResult(): Any? {
        val state = synchronized(lock) {
            if (state === ACTIVE) {
                suspended = true
                return CoroutineMarker.COROUTINE_SUSPENDED
            }
            state
        }
        getExceptionalResult(state)?.let { throw it }
        return getSuccessfulResult(state)
    }

    fun resume(value: Any?): Boolean = complete(value)

    fun cancel(cause: Throwable?): Boolean =
        complete(ExceptionalResult(cause ?: CancellationException("Continuation was cancelled"), false))

    fun detachChild() {
        val relay = relay ?: return
        this.relay = null
        relay.job().removeHandler(relay)
    }

    private fun complete(update: Any?): Boolean {
        val wasSuspended = synchronized(lock) {
            if (state !== ACTIVE) return false
            state = update
            suspended
        }
        if (wasSuspended) Mp4Utils.dispatchResume(this, delegate, false)
        return true
    }

    private companion object {
        val ACTIVE = NamedSymbol("Active", 0)
    }
}
