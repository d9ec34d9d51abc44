package unnamed;

import androidx.window.extensions.layout.WindowLayoutInfo;

public final class WindowLayoutAdapter extends l9 implements LayoutFunction {
   public WindowLayoutAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags) {
      super(arity, receiver, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object value) {
      // Casts the argument to WindowLayoutInfo and forwards it to the receiver, which must be a
      // LayoutListener.
      WindowLayoutInfo info = (WindowLayoutInfo) value;
      ((LayoutListener) receiver).accept(info);
      return ai.a;
   }
}
