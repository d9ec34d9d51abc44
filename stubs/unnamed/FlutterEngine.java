// Stand-in for the Flutter engine: it keeps the handler the app sets on its method channel, delivers
// a call to it as the Dart side would, and records the display metrics and plugins it is given.
package unnamed;

public final class FlutterEngine {
   public ChannelHandler handler;
   public boolean pluginsRegistered;
   public float width;
   public float height;
   public float density;

   public void setMethodCallHandler(ChannelHandler handler) {
      this.handler = handler;
   }

   /** Delivers a call from the Dart side to the channel's handler. */
   public void invokeMethod(String method, Object arguments, MethodResult result) {
      handler.onMethodCall(new n0(method, arguments), result);
   }

   public void updateDisplayMetrics(int displayId, float width, float height, float density) {
      this.width = width;
      this.height = height;
      this.density = density;
   }
}
