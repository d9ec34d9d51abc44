/*
 * Dispatches named platform-channel method calls from the UI layer to Android services and local
 * storage. Each call is first offered to the secure storage handler. Only if it declines does the
 * method name pick a case, which reads or writes shared preferences, no-backup files or the push
 * stores, reads package and device info, or starts system activities. Most cases answer the
 * MethodResult at once; pickMedia, authenticateParent and compressMedia hand it on to be answered
 * later. Unknown names get notImplemented. Exceptions thrown while dispatching, including failed
 * argument checks, are reported as SECURE_STORAGE_ERROR.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import app.tvinfo.parent.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class AppMethodHandler implements ChannelHandler {
   /**
    * Supplies context, preferences, secure storage, the optional push store and the pending-picker
    * fields that the cases use.
    */
   public final MainActivity activity;
   /**
    * Backs loadState, saveState and clearState; the push-related cases instead check
    * activity.pushStore, which may be null.
    */
   public final PushStore store;

   public AppMethodHandler(MainActivity activity, PushStore store) {
      this.activity = activity;
      this.store = store;
   }

   @Override
   public final void onMethodCall(n0 call, MethodResult result) {
      MainActivity activity = this.activity;
      StorageProvider storage = activity.secureStorage;
      int counter = MainActivity.counter;
      String method = (String) call.d;
      Object arguments = call.e;
      int methodHash;

      try {
         // Secure storage gets the first chance at every call; true means it has already answered,
         // so nothing else may answer.
         if (((SecureStorage) storage.get()).handle(method, arguments, result)) {
            return;
         }
         // Hashing inside this try means a null method name fails here and is reported as
         // SECURE_STORAGE_ERROR.
         methodHash = method.hashCode();
      } catch (Exception e) {
         result.error("SECURE_STORAGE_ERROR", "Local secure storage is unavailable.", null);
         return;
      }

      PushStore store = this.store;
      try {
         // Each case confirms the name with equals because different strings can share a hash; a
         // mismatch breaks out to notImplemented.
         switch (methodHash) {
            case -1707849635:
               if (method.equals("registerPush")) {
                  // Registration is refused whenever a push store exists, and succeeds with null
                  // when there is none.
                  if (activity.pushStore != null) {
                     result.error("PUSH_UNAVAILABLE", "Android uses in-app messages only.", null);
                  } else {
                     result.success(null);
                  }
                  return;
               }
               break;
            case -1677988875:
               if (method.equals("saveLanguage")) {
                  // Mode 0 is private; apply writes asynchronously, so success is sent before the
                  // value reaches disk.
                  SharedPreferences.Editor editor = activity.getSharedPreferences("preferences", 0).edit();
                  // A non-string argument throws ClassCastException here and is reported through
                  // the outer catch.
                  editor.putString("language", (String) arguments).apply();
                  result.success(null);
                  return;
               }
               break;
            case -1561910562:
               if (method.equals("loadTelemetryState")) {
                  File file = new File(activity.getNoBackupFilesDir(), "optional-telemetry.json");
                  // A file over 524288 bytes (512 KiB), the same limit saveTelemetryState
                  // enforces, is treated as absent and answered with null.
                  result.success(file.exists() && file.length() <= 524288L ? Mp4Utils.readText(file) : null);
                  return;
               }
               break;
            case -1453855677:
               if (method.equals("pickMedia")) {
                  // Only one picker may be outstanding; the result is parked in
                  // activity.pendingPickResult rather than answered here.
                  if (activity.pendingPickResult != null) {
                     result.error("PICKER_BUSY", null, null);
                     return;
                  }

                  activity.pendingPickResult = result;
                  Map argument = arguments instanceof Map ? (Map) arguments : null;
                  Object kind = argument != null ? argument.get("kind") : null;
                  String kindName = kind instanceof String ? (String) kind : null;
                  // A missing or non-string kind defaults to IMAGE, and a missing or non-string
                  // source defaults to photos.
                  activity.pendingPickKind = kindName == null ? "IMAGE" : kindName;
                  Object sourceValue = argument != null ? argument.get("source") : null;
                  String sourceName = sourceValue instanceof String ? (String) sourceValue : null;
                  String source = sourceName == null ? "photos" : sourceName;
                  boolean photoPicker = ContextUtils.areEqual(activity.pendingPickKind, "IMAGE") && source.equals("photos");
                  Intent intent;
                  if (photoPicker && Build.VERSION.SDK_INT >= 33) {
                     intent = new Intent("android.provider.action.PICK_IMAGES").setType("image/*");
                  } else if (photoPicker) {
                     intent = new Intent("android.intent.action.GET_CONTENT")
                           .addCategory("android.intent.category.OPENABLE").setType("image/*");
                  } else {
                     intent = new Intent("android.intent.action.OPEN_DOCUMENT")
                           .addCategory("android.intent.category.OPENABLE")
                           .setType(ContextUtils.areEqual(activity.pendingPickKind, "IMAGE") ? "image/*" : "audio/*");
                  }

                  // Every image path except the API 33+ photo picker is narrowed to JPEG and PNG
                  // through the extra MIME types.
                  if (ContextUtils.areEqual(activity.pendingPickKind, "IMAGE") && (!photoPicker || Build.VERSION.SDK_INT < 33)) {
                     intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/jpeg", "image/png"});
                  }

                  try {
                     // Request code 701 tags the activity result that this launch produces.
                     activity.startActivityForResult(intent, 701);
                     return;
                  } catch (Exception e) {
                     // Clearing the parked result lets a later pickMedia call proceed instead of
                     // getting PICKER_BUSY.
                     activity.pendingPickResult = null;
                     result.error("PICKER_UNAVAILABLE", null, null);
                     return;
                  }
               }
               break;
            case -1443891734:
               if (method.equals("loadAppearance")) {
                  // Answers "system" when no appearance has been saved.
                  result.success(activity.getSharedPreferences("preferences", 0).getString("appearance", "system"));
                  return;
               }
               break;
            case -1204826714:
               if (method.equals("saveLegalCache")) {
                  Map argument = (Map) arguments;
                  String key = (String) argument.get("key");
                  String value = (String) argument.get("value");
                  // The key may hold at most 1024 chars and the value at most 131072. Oversize
                  // input, or a missing key or value (NullPointerException on length), ends in
                  // SECURE_STORAGE_ERROR.
                  if (key.length() > 1024 || value.length() > 131072) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }

                  activity.getSharedPreferences("legal-documents", 0).edit().putString(key, value).apply();
                  result.success(null);
                  return;
               }
               break;
            case -794273169:
               if (method.equals("appInfo")) {
                  int sdk = Build.VERSION.SDK_INT;
                  PackageInfo packageInfo;
                  // API 33 brings the PackageInfoFlags overload; older levels use the int-flag
                  // form.
                  if (sdk >= 33) {
                     packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0));
                  } else {
                     packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                  }

                  // getLongVersionCode needs API 28; before that the int versionCode is widened.
                  // The build is sent as text, e.g. code 42 gives "42".
                  long build = sdk >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                  result.success(MapsKt.mapOf(new Pair[]{
                        new Pair("platform", "ANDROID"),
                        new Pair("version", packageInfo.versionName),
                        new Pair("build", String.valueOf(build))}));
                  return;
               }
               break;
            case -743897532:
               if (method.equals("clearState")) {
                  ((SecureStorage) storage.get()).clear();
                  // Secure storage is cleared first, then the push prefs with commit. commit's
                  // boolean is checked, so a failed synchronous write throws and is reported as
                  // SECURE_STORAGE_ERROR.
                  if (!store.prefs.edit().clear().commit()) {
                     throw new IllegalStateException("Check failed.");
                  }

                  result.success(null);
                  return;
               }
               break;
            case -486876133:
               if (method.equals("takePendingNotification")) {
                  PushStore pushStore = activity.pushStore;
                  Map pending;
                  // With a push store, any pending event is removed rather than returned, and an
                  // empty map is sent; without one the answer is null.
                  if (pushStore != null) {
                     pushStore.prefs.edit().remove("pending-event").apply();
                     pending = MapsKt.emptyMap();
                  } else {
                     pending = null;
                  }

                  result.success(pending);
                  return;
               }
               break;
            case -387688294:
               if (method.equals("telemetryEnvironment")) {
                  Locale locale = Locale.getDefault();
                  String language = locale.getLanguage();
                  String appLocale;
                  // en, ja and ko pass through. zh becomes zh-Hant for TW, HK or MO and zh-Hans
                  // otherwise (e.g. zh-CN). Every other language becomes "other".
                  if ("en".equals(language) || "ja".equals(language) || "ko".equals(language)) {
                     appLocale = locale.getLanguage();
                  } else if ("zh".equals(language)) {
                     appLocale = CollectionsKt.listOf(new String[]{"TW", "HK", "MO"}).contains(locale.getCountry())
                           ? "zh-Hant" : "zh-Hans";
                  } else {
                     appLocale = "other";
                  }

                  PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                  String versionName = packageInfo.versionName == null ? "unknown" : packageInfo.versionName;
                  int sdk = Build.VERSION.SDK_INT;
                  // Example: versionName "1.2.0" with version code 42 gives "1.2.0+42"; a null
                  // versionName gives "unknown+42".
                  String appVersion = versionName + "+" + (sdk >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
                  // Flag bit 2 is FLAG_DEBUGGABLE, so debuggable builds report "internal" and all
                  // others "site_apk".
                  String channel = (activity.getApplicationInfo().flags & 2) != 0 ? "internal" : "site_apk";

                  // Keep letters, digits and a few punctuation marks, then drop everything before the first letter or digit.
                  String rawBrand = Build.BRAND;
                  // Example: "--My Tab 10#" filters to "--My Tab 10" and then trims to "My Tab
                  // 10". Only leading punctuation is dropped; trailing punctuation and spaces
                  // stay.
                  StringBuilder brandBuilder = new StringBuilder();
                  for (int index = 0; index < rawBrand.length(); index++) {
                     char ch = rawBrand.charAt(index);
                     if (Character.isLetterOrDigit(ch) || " ._+()/-".indexOf(ch) >= 0) {
                        brandBuilder.append(ch);
                     }
                  }

                  String filteredBrand = brandBuilder.toString();
                  String trimmedBrand = "";
                  for (int index = 0; index < filteredBrand.length(); index++) {
                     if (Character.isLetterOrDigit(filteredBrand.charAt(index))) {
                        // If no letter or digit exists, trimmedBrand stays "" and later becomes
                        // "unknown".
                        trimmedBrand = filteredBrand.substring(index);
                        break;
                     }
                  }

                  // Capped at 96 chars; an empty or whitespace-only result is replaced by
                  // "unknown".
                  String brand = StringsKt.take(trimmedBrand, 96);
                  if (StringsKt.isBlank(brand)) {
                     brand = "unknown";
                  }

                  // The model gets the same filtering, leading trim, 96-char cap and "unknown"
                  // fallback as the brand.
                  String rawModel = Build.MODEL;
                  StringBuilder modelBuilder = new StringBuilder();
                  for (int index = 0; index < rawModel.length(); index++) {
                     char ch = rawModel.charAt(index);
                     if (Character.isLetterOrDigit(ch) || " ._+()/-".indexOf(ch) >= 0) {
                        modelBuilder.append(ch);
                     }
                  }

                  String filteredModel = modelBuilder.toString();
                  String trimmedModel = "";
                  for (int index = 0; index < filteredModel.length(); index++) {
                     if (Character.isLetterOrDigit(filteredModel.charAt(index))) {
                        trimmedModel = filteredModel.substring(index);
                        break;
                     }
                  }

                  String model = StringsKt.take(trimmedModel, 96);
                  if (StringsKt.isBlank(model)) {
                     model = "unknown";
                  }

                  String timezone = TimeZone.getDefault().getID();
                  result.success(MapsKt.mapOf(new Pair[]{
                        new Pair("platform", "android_phone"),
                        new Pair("appVersion", appVersion),
                        new Pair("distributionChannel", channel),
                        new Pair("osName", "Android"),
                        new Pair("apiLevel", Integer.valueOf(sdk)),
                        new Pair("brand", brand),
                        new Pair("model", model),
                        new Pair("timezone", timezone),
                        new Pair("appLocale", appLocale)}));
                  return;
               }
               break;
            case -329812386:
               if (method.equals("loadLanguage")) {
                  result.success(activity.getSharedPreferences("preferences", 0).getString("language", "system"));
                  return;
               }
               break;
            case 38625729:
               if (method.equals("saveAppearance")) {
                  String appearance = arguments instanceof String ? (String) arguments : null;
                  // Only system, light or dark pass; a null or non-string argument also fails and
                  // is reported through the outer catch.
                  if (!ArraysKt.asList(new String[]{"system", "light", "dark"}).contains(appearance)) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }

                  activity.getSharedPreferences("preferences", 0).edit().putString("appearance", appearance).apply();
                  result.success(null);
                  return;
               }
               break;
            case 173046036:
               if (method.equals("saveState")) {
                  store.saveState((String) arguments);
                  result.success(null);
                  return;
               }
               break;
            case 347240634:
               if (method.equals("openAppSettings")) {
                  // Success is sent once the settings page is launched, not when the user returns
                  // from it.
                  activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.fromParts("package", activity.getPackageName(), null)));
                  result.success(null);
                  return;
               }
               break;
            case 457367448:
               if (method.equals("openNotificationSettings")) {
                  // Always refused, with the same in-app-only message that registerPush uses.
                  result.error("PUSH_UNAVAILABLE", "Android uses in-app messages only.", null);
                  return;
               }
               break;
            case 564482530:
               if (method.equals("microphonePermissionGranted")) {
                  // 0 is PERMISSION_GRANTED; this reads the current grant and never prompts.
                  result.success(activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0);
                  return;
               }
               break;
            case 1356740982:
               if (method.equals("unregisterPush")) {
                  PushStore pushStore = activity.pushStore;
                  if (pushStore != null) {
                     // Removes the enabled flag and any pending event; succeeds even without a
                     // push store.
                     pushStore.prefs.edit().remove("enabled").remove("pending-event").apply();
                  }

                  result.success(null);
                  return;
               }
               break;
            case 1378496331:
               if (method.equals("loadState")) {
                  result.success(store.loadState());
                  return;
               }
               break;
            case 1551951839:
               if (method.equals("authenticateParent")) {
                  ((BiometricAuthenticator) activity.authenticator.get())
                        .authenticate(arguments instanceof Map ? (Map) arguments : null, result);
                  // The authenticator takes over the result and answers it; a non-map argument is
                  // passed on as null.
                  return;
               }
               break;
            case 1598697388:
               if (method.equals("pushStatus")) {
                  Map status;
                  // Without a push store the status is null instead of a map.
                  if (activity.pushStore != null) {
                     status = MapsKt.mapOf(new Pair[]{
                           new Pair("platform", "ANDROID"),
                           new Pair("mode", "IN_APP_ONLY"),
                           new Pair("notificationsEnabled", Boolean.FALSE)});
                  } else {
                     status = null;
                  }

                  result.success(status);
                  return;
               }
               break;
            case 1607623119:
               if (method.equals("loadLegalCache")) {
                  SharedPreferences legalDocuments = activity.getSharedPreferences("legal-documents", 0);
                  // An unknown key answers null.
                  result.success(legalDocuments.getString((String) arguments, null));
                  return;
               }
               break;
            case 1721393570:
               if (method.equals("compressMedia")) {
                  Map argument = (Map) arguments;
                  byte[] data = (byte[]) argument.get("data");
                  String kind = (String) argument.get("kind");
                  // The casts above can fail and be reported here, but once the thread starts it
                  // owns the result, and its exceptions never reach this method's catch.
                  new Thread(new MediaTask(kind, data, activity, result)).start();
                  return;
               }
               break;
            case 1886607640:
               if (method.equals("installationIdentity")) {
                  PushStore pushStore = activity.pushStore;
                  String identity;
                  if (pushStore != null) {
                     SharedPreferences prefs = pushStore.prefs;
                     identity = prefs.getString("installation-identity", null);
                     if (identity == null) {
                        // A new UUID is made only when none is stored; the value is written back
                        // on every call, so repeat calls return the same identity.
                        identity = UUID.randomUUID().toString();
                     }

                     prefs.edit().putString("installation-identity", identity).apply();
                  } else {
                     identity = null;
                  }

                  result.success(identity);
                  return;
               }
               break;
            case 1953286965:
               if (method.equals("saveTelemetryState")) {
                  String text = (String) arguments;
                  Charset charset = Charsets.UTF_8;
                  byte[] bytes = text.getBytes(charset);
                  // The limit applies to UTF-8 bytes, not chars: e.g. 200000 three-byte characters
                  // make 600000 bytes and are rejected.
                  if (bytes.length > 524288) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }

                  // AtomicFile writes to a side file and swaps it in on finishWrite; failWrite
                  // drops the partial write and the exception is rethrown to the outer catch.
                  AtomicFile file = new AtomicFile(new File(activity.getNoBackupFilesDir(), "optional-telemetry.json"));
                  FileOutputStream stream = file.startWrite();
                  try {
                     stream.write(text.getBytes(charset));
                     file.finishWrite(stream);
                  } catch (Exception e) {
                     file.failWrite(stream);
                     throw e;
                  }

                  result.success(null);
                  return;
               }
               break;
            default:
               break;
         }

         // Reached by unknown names and by hash matches whose name differs.
         result.notImplemented();
      } catch (Exception e) {
         // Every failing case, including requirement and cast failures, shares this one code and
         // message.
         result.error("SECURE_STORAGE_ERROR", "Local secure storage is unavailable.", null);
      }
   }
}
