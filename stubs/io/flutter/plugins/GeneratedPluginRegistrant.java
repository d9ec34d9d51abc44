// Stand-in for the registrant the Flutter tool generates; this app uses no plugins, so it only
// marks the engine as registered.
package io.flutter.plugins;

import unnamed.FlutterEngine;

public final class GeneratedPluginRegistrant {
   public static void registerWith(FlutterEngine engine) {
      engine.pluginsRegistered = true;
   }
}
