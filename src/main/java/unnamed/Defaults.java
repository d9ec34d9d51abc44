/*
 * Holds two shared strategy singletons, assigned once when the class first initializes.
 */
package unnamed;

public abstract class Defaults {
   public static final DefaultFallback DEFAULT_STRATEGY;
   public static final DefaultStrategy FALLBACK_STRATEGY;

   static {
      DEFAULT_STRATEGY = DefaultFallback.INSTANCE;
      int counter = StaticState.counter;
      FALLBACK_STRATEGY = DefaultStrategy.INSTANCE;
   }
}
