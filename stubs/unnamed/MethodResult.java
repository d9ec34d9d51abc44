// Stand-in for the Flutter engine's method-channel result: the one answer a call gets.
package unnamed;

public interface MethodResult {
   void success(Object result);

   void error(String code, String message, Object details);

   void notImplemented();
}
