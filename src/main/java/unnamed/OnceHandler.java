/*
 * Wraps a FailureListener so that cancellation reaches it at most once, using a compare-and-swap
 * that moves a volatile int flag from 0 to 1.
 */
package unnamed;

public final class OnceHandler extends FutureBase {
   public static final long INVOKED_OFFSET;
   /**
    * 0 until the first onCancellation wins the swap, then 1 for good.
    */
   private volatile int _invoked$volatile;
   public final FailureListener handler;

   static {
      try {
         // Offset of the flag used by the compare-and-swap in onCancellation.
         INVOKED_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(OnceHandler.class.getDeclaredField("_invoked$volatile"));
      } catch (Throwable failure) {
         throw rethrow(failure);
      }
   }

   public OnceHandler(FailureListener handler) {
      this.handler = handler;
   }

   @Override
   public final void onCancellation(Throwable cause) {
      // Only the first call reaches the handler
      if (UnsafeAccess.UNSAFE.compareAndSwapInt(this, INVOKED_OFFSET, 0, 1)) {
         this.handler.onFailure(cause);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
