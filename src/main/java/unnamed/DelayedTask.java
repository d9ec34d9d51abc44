/*
 * Runnable base that carries a mutable timeout and callback for subclasses.
 */
package unnamed;

public abstract class DelayedTask implements Runnable {
   public long timeout;
   public Callback callback;

   public DelayedTask(long timeout, Callback callback) {
      this.timeout = timeout;
      this.callback = callback;
   }
}
