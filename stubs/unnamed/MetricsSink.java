// Stand-in for the Flutter view's hold on the engine: display metrics go to its bridge.
package unnamed;

public final class MetricsSink {
   public final FlutterEngine bridge;

   public MetricsSink(FlutterEngine bridge) {
      this.bridge = bridge;
   }
}
