package unnamed

import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** The channel's cell states and its receive results. */
object ChannelStates {
    const val SEGMENT_SIZE = 32

    /** Checks of the expand counter before a cleanup pauses the buffer's expansion. */
    const val SPIN_LIMIT = 10_000

    @JvmField
    val INTERRUPTED_SEND = NamedSymbol("INTERRUPTED_SEND", 3)

    @JvmField
    val INTERRUPTED_RECEIVE = NamedSymbol("INTERRUPTED_RCV", 3)

    @JvmField
    val EXPANDING = NamedSymbol("RESUMING_BY_EB", 3)

    @JvmField
    val RESUMING = NamedSymbol("RESUMING_BY_RCV", 3)

    @JvmField
    val POISONED = NamedSymbol("POISONED", 3)

    @JvmField
    val DONE = NamedSymbol("DONE_RCV", 3)

    @JvmField
    val CLOSED = NamedSymbol("CLOSED", 3)

    @JvmField
    val NO_RECEIVE_RESULT = NamedSymbol("NO_RECEIVE_RESULT", 3)
}

/**
 * A buffered channel. Its buffer end starts at the capacity and moves on with each element
 * received; the expand counter, whose bit 62 pauses the expansion, follows it.
 */
class SegmentedChannel(private val capacity: Int) {
    private val elements = ArrayDeque<Any?>()
    private val closeHandlers = ArrayList<CloseHandler>()
    private var receiver: kotlin.coroutines.Continuation<Unit>? = null
    private var closed = false
    private var cause: Throwable? = null

    @Volatile
    private var bufferEnd = capacity.toLong()

    @Volatile
    private var expandState = capacity.toLong()

    fun isUnbuffered(): Boolean = capacity == 0

    fun bufferEnd(): Long = bufferEnd

    fun closeCause(): Throwable? = synchronized(this) { cause }

    /** Adds [element] when the channel is open and its buffer has room. */
    fun send(element: Any?): Boolean {
        val waiting = synchronized(this) {
            if (closed || elements.size >= capacity) return false
            elements.add(element)
            receiver.also { receiver = null }
        }
        waiting?.resume(Unit)
        return true
    }

    /** Closes the channel once, then runs its close handlers. */
    fun close(cause: Throwable?): Boolean {
        val waiting = synchronized(this) {
            if (closed) return false
            closed = true
            this.cause = cause
            receiver.also { receiver = null }
        }
        waiting?.resume(Unit)
        closeHandlers.forEach { it.onClose(cause) }
        closeHandlers.clear()
        return true
    }

    /** A handler given after the close runs at once. */
    fun invokeOnClose(handler: CloseHandler) {
        val cause = synchronized(this) {
            if (!closed) {
                closeHandlers.add(handler)
                return
            }
            cause
        }
        handler.onClose(cause)
    }

    /** The next element, CLOSED once closed and drained, or NO_RECEIVE_RESULT while empty. */
    fun receive(): Any? = synchronized(this) {
        if (elements.isEmpty()) return if (closed) ChannelStates.CLOSED else ChannelStates.NO_RECEIVE_RESULT
        bufferEnd++
        UnsafeAccess.UNSAFE.getAndAddLong(this, EXPAND_STATE_OFFSET, 1L)
        elements.poll()
    }

    /** Resumes [receiver] when an element or the close arrives, at once if either is here. */
    fun awaitElement(receiver: kotlin.coroutines.Continuation<Unit>) {
        synchronized(this) {
            if (elements.isEmpty() && !closed) {
                this.receiver = receiver
                return
            }
        }
        receiver.resume(Unit)
    }

    companion object {
        @JvmField
        val EXPAND_STATE_OFFSET: Long =
            UnsafeAccess.UNSAFE.objectFieldOffset(SegmentedChannel::class.java.getDeclaredField("expandState"))
    }
}

class ReceiveBufferIterator(@JvmField val buffer: SegmentedChannel) {
    @JvmField
    var current: Any? = ChannelStates.NO_RECEIVE_RESULT

    /** Waits for the next element; false once the channel is closed without a cause and drained. */
    suspend fun hasNext(): Boolean {
        while (true) {
            val element = buffer.receive()
            if (element !== ChannelStates.NO_RECEIVE_RESULT) {
                if (element === ChannelStates.CLOSED && buffer.closeCause() == null) return false
                current = element
                return true
            }
            suspendCoroutine { buffer.awaitElement(it) }
        }
    }
}

interface ProducerScope {
    fun invokeOnClose(handler: CloseHandler)
}

/** A producer's job, which owns the channel it sends to. */
class ChannelProducer(@JvmField val channel: SegmentedChannel) : Job(), ProducerScope {
    override fun invokeOnClose(handler: CloseHandler) = channel.invokeOnClose(handler)

    override fun cancel(cause: CancellationException?) {
        super.cancel(cause)
        channel.close(getCancellationException())
    }
}

/** Resumes the waiting continuation when the channel closes. */
class CloseHandler(private val cancellable: CancellableContinuation) {
    fun onClose(cause: Throwable?) {
        cancellable.resume(Unit)
    }
}

fun interface Closeable2 {
    fun release()
}

/** The state of a suspended awaitClose call. */
class AwaitCloseContinuation(completion: Continuation) : ContinuationImpl(completion) {
    @JvmField
    var label = 0

    @JvmField
    var result: Any? = null

    lateinit var savedBlock: Closeable2

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return Mp4Utils.awaitClose(context.get(ContextKeys.JOB) as ProducerScope, savedBlock, this)
    }
}

fun interface ValueCollector {
    suspend fun emit(value: Any?)
}

class ChannelClosedException(message: String?) : IllegalStateException(message)

/** A segment of a channel's cells; it counts the cells cleaned. */
abstract class Segment(@JvmField val id: Long, @JvmField val prev: Segment?, @JvmField val pointers: Int) {
    @JvmField
    val cleanedCells = AtomicInteger()

    abstract fun getSize(): Int

    abstract fun processCell(index: Int, context: CoroutineContext)

    fun onSlotCleaned() {
        cleanedCells.incrementAndGet()
    }
}
