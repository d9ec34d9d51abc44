/*
 * Singleton WindowState marking the active state, printed as "Active".
 */
package unnamed;

public final class ActiveState implements WindowState {
   public static final ActiveState ACTIVE = new ActiveState();

   @Override
   public String toString() {
      return "Active";
   }
}
