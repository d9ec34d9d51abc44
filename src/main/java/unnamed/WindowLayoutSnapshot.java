/*
 * Immutable wrapper around a list of display features, with equality, hash and text all taken from
 * that list.
 */
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Window layout described by its list of display features.
 */
public final class WindowLayoutSnapshot {
   public final List displayFeatures;

   public WindowLayoutSnapshot(List displayFeatures) {
      this.displayFeatures = displayFeatures;
   }

   @Override
   public boolean equals(Object object) {
      if (this == object) {
         return true;
      } else {
         // Requires the exact same class, so null or any other type compares unequal.
         if (object != null && WindowLayoutSnapshot.class.equals(object.getClass())) {
            WindowLayoutSnapshot layout = (WindowLayoutSnapshot) object;
            return displayFeatures.equals(layout.displayFeatures);
         } else {
            return false;
         }
      }
   }

   @Override
   public int hashCode() {
      // Kept consistent with equals, so equal feature lists give equal hashes.
      return displayFeatures.hashCode();
   }

   @Override
   public String toString() {
      // Two features A and B render as "WindowLayoutInfo{ DisplayFeatures[A, B] }"; a limit of -1
      // means the list is never truncated.
      return CollectionsKt.joinToString(displayFeatures, ", ", "WindowLayoutInfo{ DisplayFeatures[", "] }", -1, "...", null);
   }
}
