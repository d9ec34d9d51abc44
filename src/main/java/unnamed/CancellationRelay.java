/*
 * Forwards a job's cancellation to a cancellable continuation. For a reusable continuation it
 * first updates the dispatched delegate's reusable slot in a compare-and-swap retry loop. It then
 * cancels the continuation with the job's cancellation exception. A non-reusable continuation is
 * afterwards detached from its parent.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import sun.misc.Unsafe;

public final class CancellationRelay extends FutureBase {
   public final CancellableContinuation future;

   public CancellationRelay(CancellableContinuation future) {
      this.future = future;
   }

   @Override
   public final void onCancellation(Throwable cause) {
      // The cause argument goes unused; the exception comes from the owning job.
      CancellationException exception = job().getCancellationException();
      CancellableContinuation future = this.future;
      if (future.isReusable()) {
         DispatchedContinuation dispatched = (DispatchedContinuation) future.delegate;
         long offset = DispatchedContinuation.REUSABLE_OFFSET;
         // A claimed reusable slot takes the cancellation for later; any other non-failed slot is cleared.
         retry:
         while (true) {
            Object state = UnsafeAccess.UNSAFE.getObjectVolatile(dispatched, offset);
            NamedSymbol claimed = Mp4Utils.REUSABLE_CLAIMED;
            if (ContextUtils.areEqual(state, claimed)) {
               Unsafe unsafe;
               do {
                  unsafe = UnsafeAccess.UNSAFE;
                  // The swap is retried only while the slot still holds the claimed marker; if the
                  // slot has changed, the outer loop rereads it and handles the new state.
                  if (unsafe.compareAndSwapObject(dispatched, DispatchedContinuation.REUSABLE_OFFSET, claimed, exception)) {
                     return;
                  }
               } while (unsafe.getObjectVolatile(dispatched, offset) == claimed);
               continue;
            }

            // A Throwable already in the slot ends the handler early, skipping the cancel call
            // below.
            if (state instanceof Throwable) {
               return;
            }

            Unsafe unsafe;
            do {
               unsafe = UnsafeAccess.UNSAFE;
               // Clears the slot if it still holds the value just read; otherwise the slot is read
               // again.
               if (unsafe.compareAndSwapObject(dispatched, DispatchedContinuation.REUSABLE_OFFSET, state, null)) {
                  break retry;
               }
            } while (unsafe.getObjectVolatile(dispatched, offset) == state);
         }
      }

      future.cancel(exception);
      // Only non-reusable continuations are detached here.
      if (!future.isReusable()) {
         future.detachChild();
      }
   }
}
