/*
 * Forwards each window layout snapshot to a target chosen by kind: kind 0 sets the display
 * features on a DisplayFeatureHost, and any other kind calls onLayoutInfo on a LayoutInfoListener.
 */
package unnamed;

import java.util.function.Consumer;

public final class WindowLayoutConsumer implements Consumer {
   public final int kind;
   /**
    * accept casts this according to kind, so the target must match the kind it was given with.
    */
   public final Object target;

   public WindowLayoutConsumer(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void accept(Object value) {
      int kind = this.kind;
      Object target = this.target;
      switch(kind) {
         case 0:
            ((DisplayFeatureHost)target).setWindowInfoListenerDisplayFeatures((WindowLayoutSnapshot)value);
            break;
         default:
            ((LayoutInfoListener)target).onLayoutInfo((WindowLayoutSnapshot)value);
      }
   }
}
