/*
 * Kotlin function reference with one argument. Each invocation casts the value to
 * WindowLayoutInfo, passes it to the receiver's accept, and returns Unit.
 */
package unnamed;

import androidx.window.extensions.layout.WindowLayoutInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class WindowLayoutAdapter extends FunctionReferenceImpl implements Function1 {
   public WindowLayoutAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags) {
      super(arity, receiver, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object value) {
      // Any other argument type fails here with ClassCastException.
      WindowLayoutInfo info = (WindowLayoutInfo) value;
      ((LayoutListener) receiver).accept(info);
      return Unit.INSTANCE;
   }
}
