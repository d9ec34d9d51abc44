package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Resumes a frame through its dispatcher, or inline on the current thread when no dispatch is
 * needed.
 */
public final class DispatchedContinuation extends QueuedTask implements CallerFrame, Resumable {
   public static final long j;
   private volatile Object _reusableCancellableContinuation$volatile;
   public final TaskDispatcher f;
   public final ResumableFrame g;
   public Object h;
   public final Object i;

   static {
      try {
         // Field offset used for Unsafe access; any failure is rethrown unchecked.
         j = UnsafeAccess.UNSAFE.objectFieldOffset(DispatchedContinuation.class.getDeclaredField("_reusableCancellableContinuation$volatile"));
      } catch (Throwable failure) {
         throw rethrow(failure);
      }
   }

   public DispatchedContinuation(TaskDispatcher dispatcher, ResumableFrame frame) {
      super(-1);
      this.f = dispatcher;
      this.g = frame;
      this.h = CoreUtils.UNDEFINED;
      s3 context = frame.context;
      context.getClass();
      // Context elements are captured once and installed around each inline resume.
      this.i = Helpers.contextElements(context);
   }

   @Override
   public final void b(Object state, CancellationException cause) {
      if (state instanceof CancellableState) {
         throw null;
      }
   }

   @Override
   public final CallerFrame c() {
      return this.g;
   }

   @Override
   public final s3 d() {
      s3 context = this.g.context;
      context.getClass();
      return context;
   }

   @Override
   public final void e(Object result) {
      ResumableFrame frame = this.g;
      s3 context = frame.context;
      context.getClass();
      Throwable failure = ResultUtils.exceptionOrNull(result);
      Object state;
      if (failure == null) {
         state = result;
      } else {
         state = new FailedResult(failure, false);
      }

      TaskDispatcher dispatcher = this.f;
      // The dispatch path parks the state in h with mode 0, and j hands it over later.
      if (dispatcher.isDispatchNeeded()) {
         this.h = state;
         this.mode = 0;
         dispatcher.dispatch(context, this);
         return;
      }

      TaskLoop loop = TaskLoops.current();
      // A use count of 1L << 32 or more queues this task instead of resuming inline, which keeps
      // nested resumes off the stack.
      if (loop.useCount >= 4294967296L) {
         this.h = state;
         this.mode = 0;
         TaskDeque queue = loop.unconfinedQueue;
         if (queue == null) {
            queue = new TaskDeque();
            loop.unconfinedQueue = queue;
         }

         queue.addLast(this);
         return;
      }

      loop.incrementUseCount(true);
      try {
         context.getClass();
         Object previous = Helpers.updateContext(context, this.i);

         try {
            frame.resumeWith(result);
         } finally {
            // The previous context is restored even if resumeWith throws.
            Helpers.restoreContext(context, previous);
         }

         // Drains tasks queued by nested resumes before releasing the loop.
         while(loop.processUnconfinedTask()) {
         }
      } catch (Throwable resumeFailure) {
         try {
            this.handleFatal(resumeFailure, null);
         } catch (Throwable fatalFailure) {
            // The use count must drop even when handleFatal itself throws.
            loop.decrementUseCount();
            throw fatalFailure;
         }
      }

      loop.decrementUseCount();
   }

   @Override
   public final Resumable f() {
      return this;
   }

   @Override
   public final Object j() {
      Object state = this.h;
      this.h = CoreUtils.UNDEFINED;
      return state;
   }

   @Override
   public final String toString() {
      return "DispatchedContinuation[" + this.f + ", " + SharedUtils.toDebugString(this.g) + ']';
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
