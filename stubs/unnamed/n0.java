// Stand-in for the Flutter engine's method call: the method name and its arguments as the Dart side sent them.
package unnamed;

public final class n0 {
   /** The method name. */
   public final String d;
   /** The arguments. */
   public final Object e;

   public n0(String method, Object arguments) {
      this.d = method;
      this.e = arguments;
   }
}
