/*
 * Wraps a continuation together with a dispatcher, so that a resume runs either through the
 * dispatcher or directly on the current thread's event loop. resumeWith turns a failed result into
 * an ExceptionalResult. When dispatch is needed, it stores that value in state with resume mode 0
 * and passes this task to the dispatcher; takeState later returns the value and resets the field
 * to the UNDEFINED marker. Otherwise the resume is either added to the loop's unconfined queue or
 * runs inline with the captured thread context installed, after which pending unconfined events
 * are drained.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class DispatchedContinuation extends QueuedTask implements CallerFrame, Continuation {
   /**
    * Field offset of the volatile reusable-continuation slot, looked up once when the class loads.
    */
   public static final long REUSABLE_OFFSET;
   private volatile Object _reusableCancellableContinuation$volatile;
   public final CoroutineDispatcher dispatcher;
   public final ContinuationImpl continuation;
   public Object state;
   /**
    * Context elements captured once in the constructor and passed to updateThreadContext on every
    * inline resume.
    */
   public final Object countOrElement;

   static {
      try {
         REUSABLE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(DispatchedContinuation.class.getDeclaredField("_reusableCancellableContinuation$volatile"));
      } catch (Throwable failure) {
         throw rethrow(failure);
      }
   }

   public DispatchedContinuation(CoroutineDispatcher dispatcher, ContinuationImpl frame) {
      super(-1);
      this.dispatcher = dispatcher;
      this.continuation = frame;
      // Starts as the UNDEFINED marker, the same value takeState puts back.
      this.state = Mp4Utils.UNDEFINED;
      CoroutineContext context = frame.context;
      context.getClass();
      this.countOrElement = ContextUtils.contextElements(context);
   }

   @Override
   public final void onCancellation(Object state, CancellationException cause) {
      if (state instanceof CancellableState) {
         throw null;
      }
   }

   @Override
   public final CallerFrame getCallerFrame() {
      return this.continuation;
   }

   @Override
   public final CoroutineContext getContext() {
      CoroutineContext context = this.continuation.context;
      context.getClass();
      return context;
   }

   @Override
   public final void resumeWith(Object result) {
      ContinuationImpl frame = this.continuation;
      CoroutineContext context = frame.context;
      context.getClass();
      Throwable failure = Results.exceptionOrNull(result);
      Object state;
      if (failure == null) {
         state = result;
      } else {
         state = new ExceptionalResult(failure, false);
      }

      CoroutineDispatcher dispatcher = this.dispatcher;
      // The dispatch path parks the state in state with mode 0, and takeState hands it over later.
      if (dispatcher.isDispatchNeeded()) {
         this.state = state;
         this.resumeMode = 0;
         dispatcher.dispatch(context, this);
         return;
      }

      EventLoop loop = ThreadLocalEventLoop.eventLoop();
      // When the use count is at 2^32 or above, the resume goes to the loop's unconfined queue,
      // created on first use, instead of running inline.
      if (loop.useCount >= 4294967296L) {
         this.state = state;
         this.resumeMode = 0;
         TaskQueue queue = loop.unconfinedQueue;
         if (queue == null) {
            queue = new TaskQueue();
            loop.unconfinedQueue = queue;
         }

         queue.addLast(this);
         return;
      }

      loop.incrementUseCount(true);
      try {
         context.getClass();
         // Installs the captured context elements for the resume; the finally block restores the
         // previous value even if the frame throws.
         Object previous = ContextUtils.updateThreadContext(context, this.countOrElement);

         try {
            frame.resumeWith(result);
         } finally {
            ContextUtils.restoreThreadContext(context, previous);
         }

         // Runs queued unconfined tasks, including any that the resume above added, until
         // processUnconfinedEvent returns false.
         while(loop.processUnconfinedEvent()) {
         }
      } catch (Throwable resumeFailure) {
         try {
            this.handleFatalException(resumeFailure, null);
         } catch (Throwable fatalFailure) {
            // The use count must drop even when handleFatalException itself throws.
            loop.decrementUseCount();
            throw fatalFailure;
         }
      }

      // Balances the incrementUseCount above on the normal path and after a handled failure.
      loop.decrementUseCount();
   }

   @Override
   public final Continuation getDelegate() {
      return this;
   }

   @Override
   public final Object takeState() {
      Object state = this.state;
      // Resetting to UNDEFINED means a stored state is handed over only once.
      this.state = Mp4Utils.UNDEFINED;
      return state;
   }

   @Override
   public final String toString() {
      return "DispatchedContinuation[" + this.dispatcher + ", " + SharedUtils.toDebugString(this.continuation) + ']';
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Throws any Throwable without a checked declaration; the static initializer uses this to
      // pass on a failed field lookup.
      throw (T) thrown;
   }
}
