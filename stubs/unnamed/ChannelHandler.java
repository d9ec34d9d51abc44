// Stand-in for the Flutter engine's method-call handler, which a method channel hands each call to.
package unnamed;

public interface ChannelHandler {
   void onMethodCall(n0 call, MethodResult result);
}
