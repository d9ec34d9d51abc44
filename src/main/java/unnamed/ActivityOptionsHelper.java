/*
 * Turns off identity sharing on the given ActivityOptions by changing that object directly.
 */
package unnamed;

import android.app.ActivityOptions;

public abstract class ActivityOptionsHelper {
   public static void disableShareIdentity(ActivityOptions options) {
      options.setShareIdentityEnabled(false);
   }
}
