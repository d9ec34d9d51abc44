/*
 * Unit-tests channel primitives without Robolectric: consumeChannel draining a producer into a
 * collector, awaitClose suspending until its channel closes, segment unwrapping, and a segment's
 * cell cleanup. Coroutines are started by hand with startCoroutine, so work runs on the calling
 * thread until it suspends. The lists the tests build record elements and outcomes in the order
 * they happen. Two tests use real threads and Unsafe writes to hold a channel's counters at the
 * point where cleanup must wait.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelTest {
    /** Starts consumeChannel as a coroutine; the returned list gets the elements, then its outcome. */
    private fun consume(producer: ChannelProducer, consume: Boolean = true): MutableList<Any?> {
        // The elements and then the coroutine's Result land in this one list, so their order shows
        // when completion happened.
        val seen = ArrayList<Any?>()
        val collector = ValueCollector { seen.add(it) }
        // EmptyCoroutineContext has no dispatcher, so resumption runs inline in whoever resumes,
        // and the list changes during send and close.
        suspend { MediaCompressor.consumeChannel(collector, producer, consume) }
            .startCoroutine(kotlin.coroutines.Continuation(EmptyCoroutineContext) { seen.add(it) })
        return seen
    }

    @Test
    fun consumeChannelDrainsWhatTheProducerSentAndCancelsIt() {
        val producer = ChannelProducer(SegmentedChannel(8))
        producer.channel.send("a")
        val seen = consume(producer)
        // Only "a" was sent, so the coroutine stays suspended waiting for more.
        assertEquals(listOf<Any?>("a"), seen)
        producer.channel.send("b")
        producer.channel.close(null)
        // Closing without a cause completes the coroutine with success(Unit).
        assertEquals(listOf<Any?>("a", "b", Result.success(Unit)), seen)
        // With consume true, the producer is cancelled once it is drained.
        assertFalse(producer.isActive)
    }

    @Test
    fun consumeChannelRethrowsTheCloseCause() {
        val producer = ChannelProducer(SegmentedChannel(8))
        val cause = IllegalStateException("producer failed")
        producer.channel.close(cause)
        assertSame(cause, (consume(producer).single() as Result<*>).exceptionOrNull())
        // The producer is cancelled with a CancellationException whose cause is the close cause.
        assertSame(cause, producer.getCancellationException().cause)

        val kept = ChannelProducer(SegmentedChannel(8))
        kept.channel.close(null)
        consume(kept, consume = false)
        // With consume = false, the producer keeps running after close.
        assertTrue(kept.isActive)
    }

    @Test
    fun awaitCloseSuspendsUntilTheChannelClosesAndReleasesOnce() {
        val producer = ChannelProducer(SegmentedChannel(1))
        val dispatcher = QueueDispatcher(true)
        val caller = Frame(context(dispatcher, producer))
        var released = 0
        val block = Closeable2 { released++ }
        // awaitClose returns the suspension marker and has not run the block yet.
        assertSame(CoroutineMarker.COROUTINE_SUSPENDED, Mp4Utils.awaitClose(producer, block, caller))
        assertEquals(0, released)
        producer.channel.close(null)
        // The resumption is queued on the dispatcher, so runAll is needed before the block runs.
        dispatcher.runAll()
        assertEquals(1, released)
        assertEquals(listOf<Any?>(Unit), caller.log)
        // The channel is already closed, so a second close returns false.
        assertFalse(producer.channel.close(null))
    }

    @Test
    fun awaitCloseReleasesWhenTheProducerIsCancelled() {
        val producer = ChannelProducer(SegmentedChannel(1))
        val caller = Frame(context(job = producer))
        var released = 0
        Mp4Utils.awaitClose(producer, { released++ }, caller)
        // Cancelling the producer resumes the caller and runs the block once, with no dispatcher
        // involved.
        producer.cancel(CancellationException("stop"))
        assertEquals(1, released)
        assertEquals(1, caller.log.size)
    }

    @Test
    fun awaitCloseOutsideTheProducersContextIsAStateError() {
        val producer = ChannelProducer(SegmentedChannel(1))
        var released = 0
        assertThrows(IllegalStateException::class.java) {
            // The caller's context holds a fresh Job rather than the producer, so awaitClose
            // throws and the block never runs.
            Mp4Utils.awaitClose(producer, { released++ }, Frame(context(job = Job())))
        }
        assertEquals(0, released)
    }

    @Test
    fun segmentsUnwrapUnlessClosed() {
        val segment = BufferSegment(0, null, SegmentedChannel(0), 0)
        // unwrapSegment returns a segment as it is and throws on the CLOSED marker.
        assertSame(segment, Mp4Utils.unwrapSegment(segment))
        assertThrows(IllegalStateException::class.java) { Mp4Utils.unwrapSegment(CoreUtils.CLOSED) }
        assertTrue(Mp4Utils.isClosed(CoreUtils.CLOSED))
        assertFalse(Mp4Utils.isClosed(segment))
    }

    /**
     * Unless given, the segment has id 0 and sits on a channel of capacity 0.
     */
    private fun segment(channel: SegmentedChannel = SegmentedChannel(0), id: Long = 0) = BufferSegment(id, null, channel, 0)

    @Test
    fun processCellInterruptsAWaitingCellAndCountsItCleaned() {
        val segment = segment()
        segment.setElement(3, "element")
        segment.setCellState(3, object : Waiter {})
        segment.setCellState(4, WaiterEntry(object : Waiter {}))
        segment.processCell(3, context())
        // Index 4 + SEGMENT_SIZE also lands on cell 4, as the state check below shows.
        segment.processCell(4 + ChannelStates.SEGMENT_SIZE, context())
        assertSame(ChannelStates.INTERRUPTED_RECEIVE, segment.getState(3))
        assertSame(ChannelStates.INTERRUPTED_SEND, segment.getState(4))
        // Slot 6 of states (2 × 3), where cell 3's element was set, ends null, and both waiting
        // cells count as cleaned, giving 2.
        assertNull(segment.states.get(6))
        assertEquals(2, segment.cleanedCells.get())
    }

    @Test
    fun processCellHandlesSettledCellsAndFailsOnOthers() {
        val segment = segment()
        segment.setElement(1, "element")
        segment.setCellState(1, ChannelStates.INTERRUPTED_SEND)
        for ((index, state) in listOf(ChannelStates.CLOSED, ChannelStates.DONE, ChannelStates.POISONED).withIndex()) {
            segment.setCellState(index + 2, state)
            segment.processCell(index + 2, context())
            // CLOSED, DONE and POISONED are left as found.
            assertSame(state, segment.getState(index + 2))
        }
        segment.processCell(1, context())
        assertNull(segment.states.get(2))
        // The already interrupted cell has its element slot (2 × 1) cleared but is not counted as
        // cleaned.
        assertEquals(0, segment.cleanedCells.get())
        segment.setCellState(9, "odd")
        // Any other state fails, with its value in the message.
        assertEquals("unexpected state: odd", assertThrows(IllegalStateException::class.java) { segment.processCell(9, context()) }.message)
    }

    @Test
    fun tryCleanupWaitsForTheBufferEndToPassTheCell() {
        val channel = SegmentedChannel(2)
        val segment = segment(channel)
        // Cell 3 lies past the buffer end of 2 until two elements are received.
        val receiver = Thread {
            Thread.sleep(50)
            repeat(2) {
                channel.send(it)
                channel.receive()
            }
        }
        receiver.start()
        // tryCleanup blocks until bufferEnd passes cell 3, and the thread's two send-and-receive
        // pairs move bufferEnd from 2 to 4.
        segment.tryCleanup(3, true)
        receiver.join()
        assertEquals(4L, channel.bufferEnd())
        assertEquals(1, segment.cleanedCells.get())
    }

    @Test
    fun tryCleanupPausesExpansionUntilTheCounterCatchesUp() {
        val channel = SegmentedChannel(4)
        val offset = SegmentedChannel.EXPAND_STATE_OFFSET
        // The expansion counter is set to 3 by writing its raw field offset.
        UnsafeAccess.UNSAFE.putLongVolatile(channel, offset, 3L)
        val expander = Thread {
            // The thread waits for tryCleanup to set bit 62, then adds one.
            while (UnsafeAccess.UNSAFE.getLongVolatile(channel, offset) and (1L shl 62) == 0L) Thread.yield()
            UnsafeAccess.UNSAFE.getAndAddLong(channel, offset, 1L)
        }
        expander.start()
        segment(channel).tryCleanup(1, true)
        expander.join()
        // A value of 4 with bit 62 clear shows tryCleanup waited for that increment and then
        // cleared the bit.
        assertEquals(4L, UnsafeAccess.UNSAFE.getLongVolatile(channel, offset))
    }
}
