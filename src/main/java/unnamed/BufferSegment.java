/*
 * A fixed-size block of channel cells kept in one AtomicReferenceArray: cell i stores its element
 * at slot 2i and its state at slot 2i+1. processCell moves a cell that still holds a waiter to an
 * interrupted state (send for indices in the upper half, receive otherwise), drops the element and
 * runs tryCleanup. Cells that are already interrupted only lose their element. States that are
 * changing are read again in a loop, and unknown states go to Checks.fail. tryCleanup may wait on
 * the channel's buffer end and expand-state counter before it calls onSlotCleaned.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

import sun.misc.Unsafe;

public final class BufferSegment extends Segment {
   public final SegmentedChannel channel;
   /**
    * Two slots per cell, element then state, so the array holds twice SEGMENT_SIZE entries.
    */
   public final AtomicReferenceArray states;

   public BufferSegment(long id, BufferSegment previous, SegmentedChannel channel, int pointers) {
      super(id, previous, pointers);
      this.channel = channel;
      this.states = new AtomicReferenceArray(ChannelStates.SEGMENT_SIZE * 2);
   }

   @Override
   public final int getSize() {
      return ChannelStates.SEGMENT_SIZE;
   }

   @Override
   public final void processCell(int index, CoroutineContext context) {
      int size = ChannelStates.SEGMENT_SIZE;
      boolean upperHalf;
      if (index >= size) {
         upperHalf = true;
      } else {
         upperHalf = false;
      }
      // An index past the segment size marks the upper-half variant of that cell
      if (upperHalf) {
         index -= size;
      }

      // Element slot of the normalized cell; for example, index SEGMENT_SIZE + 3 becomes cell 3,
      // with element slot 6 and state slot 7.
      int elementIndex = index * 2;
      this.states.get(elementIndex);

      while(true) {
         Object state = this.getState(index);
         SegmentedChannel channel = this.channel;
         if (!(state instanceof Waiter) && !(state instanceof WaiterEntry)) {
            if (state != ChannelStates.INTERRUPTED_SEND && state != ChannelStates.INTERRUPTED_RECEIVE) {
               // These states are still changing, so the loop reads the state again until it
               // settles.
               if (state == ChannelStates.EXPANDING || state == ChannelStates.RESUMING) {
                  continue;
               }

               // A finished cell needs no work; any other state is reported as unexpected.
               if (state != ChannelStates.POISONED && state != ChannelStates.DONE && state != ChannelStates.CLOSED) {
                  Checks.fail("unexpected state: ", state);
                  return;
               }
            } else {
               // Already interrupted: only the element reference is dropped.
               this.setElement(index, null);
               if (upperHalf) {
                  channel.getClass();
                  return;
               }
            }
         } else {
            Object interrupted;
            if (upperHalf) {
               interrupted = ChannelStates.INTERRUPTED_SEND;
            } else {
               interrupted = ChannelStates.INTERRUPTED_RECEIVE;
            }

            // A failed swap means another thread changed the state, so the cell is examined again.
            if (!this.compareAndSetState(index, state, interrupted)) {
               continue;
            }

            this.setElement(index, null);
            // wait is true only for lower-half cells, so only receive-side interruptions wait on
            // the buffer end.
            this.tryCleanup(index, !upperHalf);
            if (upperHalf) {
               channel.getClass();
            }
         }

         return;
      }
   }

   public final boolean compareAndSetState(int index, Object expected, Object update) {
      // After a failed swap it retries only while the slot still holds expected, and it returns
      // false once the slot holds some other value.
      int stateIndex = index * 2 + 1;

      AtomicReferenceArray states;
      do {
         states = this.states;
         if (states.compareAndSet(stateIndex, expected, update)) {
            return true;
         }
      } while(states.get(stateIndex) == expected);

      return false;
   }

   public final Object getState(int index) {
      return this.states.get(index * 2 + 1);
   }

   public final void tryCleanup(int index, boolean wait) {
      if (wait) {
         SegmentedChannel channel = this.channel;
         channel.getClass();
         long size = ChannelStates.SEGMENT_SIZE;
         // Position of this cell in the whole channel; for example, segment id 2 with index 5
         // gives 2 * SEGMENT_SIZE + 5.
         long globalIndex = this.id * size + (long)index;
         long offset = SegmentedChannel.EXPAND_STATE_OFFSET;
         // Unbuffered channels skip all waiting and go straight to onSlotCleaned.
         if (!channel.isUnbuffered()) {
            // Busy-waits until the buffer end has moved past this cell's global index.
            while(channel.bufferEnd() <= globalIndex) {
            }

            int spinLimit = ChannelStates.SPIN_LIMIT;
            int attempt = 0;

            while(true) {
               // After SPIN_LIMIT failed checks the code stops spinning and switches to the
               // flagged wait below.
               if (attempt >= spinLimit) {
                  // Set bit 62 while keeping the lower bits
                  Unsafe unsafe;
                  long current;
                  do {
                     unsafe = UnsafeAccess.UNSAFE;
                     current = unsafe.getLongVolatile(channel, offset);
                  } while(!unsafe.compareAndSwapLong(channel, SegmentedChannel.EXPAND_STATE_OFFSET, current, 4611686018427387904L + (current & 4611686018427387903L)));

                  while(true) {
                     long end = channel.bufferEnd();
                     Unsafe unsafeRead = UnsafeAccess.UNSAFE;
                     long state = unsafeRead.getLongVolatile(channel, offset);
                     // The low 62 bits hold the counter that is compared with bufferEnd; bit 62 is
                     // the flag.
                     long counter = state & 4611686018427387903L;
                     int flagged = (state & 4611686018427387904L) != 0L ? 1 : 0;
                     // The counter must equal bufferEnd as read both before and after it, so the
                     // match is not a passing value.
                     if (end == counter && end == channel.bufferEnd()) {
                        // Clear bit 62 again
                        Unsafe unsafeClear;
                        long latest;
                        do {
                           unsafeClear = UnsafeAccess.UNSAFE;
                           latest = unsafeClear.getLongVolatile(channel, offset);
                        } while(!unsafeClear.compareAndSwapLong(channel, SegmentedChannel.EXPAND_STATE_OFFSET, latest, latest & 4611686018427387903L));
                        break;
                     }

                     // If the flag was cleared in the meantime, it is set again on the current
                     // counter; a failed swap just repeats the loop.
                     if (flagged == 0) {
                        unsafeRead.compareAndSwapLong(channel, SegmentedChannel.EXPAND_STATE_OFFSET, state, counter + 4611686018427387904L);
                     }
                  }
                  break;
               }

               long end = channel.bufferEnd();
               // Fast path: spinning stops once the expand-state counter equals a bufferEnd value
               // that reads the same twice.
               if (end == (UnsafeAccess.UNSAFE.getLongVolatile(channel, offset) & 4611686018427387903L) && end == channel.bufferEnd()) {
                  break;
               }

               ++attempt;
            }
         }
      }

      this.onSlotCleaned();
   }

   public final void setElement(int index, Object element) {
      AtomicReferenceArray states = this.states;
      index *= 2;
      // Writes element slot 2*index; setCellState writes the matching state slot 2*index+1.
      states.set(index, element);
   }

   public final void setCellState(int index, Object state) {
      AtomicReferenceArray states = this.states;
      index = index * 2 + 1;
      states.set(index, state);
   }
}
