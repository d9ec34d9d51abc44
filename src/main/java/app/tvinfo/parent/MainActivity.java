/*
 * Starts the app and routes the engine's calls. onCreate builds the push store and the engine,
 * registers the plugins, sends the display metrics through a sink bound to the engine, and then
 * gives the engine's method calls to an AppMethodHandler holding this activity and the store. The
 * secure storage and the authenticator are built on their first get. In onActivityResult, request
 * 701 answers the media pick held in pendingPickResult and pendingPickKind, and request 703 ends
 * the authenticator's request.
 */
package app.tvinfo.parent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import unnamed.AppMethodHandler;
import unnamed.BiometricAuthenticator;
import unnamed.FlutterEngine;
import unnamed.MediaCompressor;
import unnamed.MediaTask;
import unnamed.MethodResult;
import unnamed.MetricsSink;
import unnamed.Mp4Utils;
import unnamed.PushStore;
import unnamed.SecureStorage;
import unnamed.StorageProvider;

/**
 * The start: creates the store and the engine, registers the plugins, sends the display metrics
 * and answers the engine's method channel with AppMethodHandler.
 */
public class MainActivity extends Activity {
   public static int counter;
   /**
    * The secure storage is created on its first get and reused after that.
    */
   public final StorageProvider secureStorage = new StorageProvider(() -> new SecureStorage(this));
   /**
    * The authenticator is created on its first get. Request 703 casts the stored value back to
    * BiometricAuthenticator.
    */
   public final StorageProvider authenticator = new StorageProvider(() -> new BiometricAuthenticator(this));
   public PushStore pushStore;
   public MethodResult pendingPickResult;
   public String pendingPickKind;
   public FlutterEngine engine;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      pushStore = new PushStore(this);
      engine = new FlutterEngine();
      Mp4Utils.registerPlugins(engine);
      MediaCompressor.INSTANCE.updateDisplayMetrics(this, new MetricsSink(engine));
      engine.setMethodCallHandler(new AppMethodHandler(this, pushStore));
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request 701 is the pick. Request 703 reports "verified" only for RESULT_OK, and any other
      // result code, including a cancel, reports "cancelled".
      if (requestCode == 701) {
         // Answers the pending pick: no Uri answers null, else the file is read on its own thread.
         MethodResult result = pendingPickResult;
         // The field is cleared before anything is answered. A repeated 701 result then finds null
         // and returns, so each pick is answered once.
         pendingPickResult = null;
         if (result == null) {
            return;
         }

         Uri uri = data != null ? data.getData() : null;
         if (uri == null) {
            result.success(null);
            return;
         }

         new Thread(new MediaTask(pendingPickKind, this, uri, result)).start();
      } else if (requestCode == 703) {
         ((BiometricAuthenticator) authenticator.get()).finishWithStatus(resultCode == RESULT_OK ? "verified" : "cancelled");
      }
   }
}
