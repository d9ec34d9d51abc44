/*
 * Runs one parent confirmation at a time, either a biometric or device-credential prompt, and
 * answers the caller's MethodResult with a map holding a single status entry. authenticate rejects
 * an overlapping request with AUTHENTICATION_BUSY and reports "unavailable" right away when the
 * device has no secure lock. Otherwise it stores the result and builds a title and subtitle from
 * the options. On API 29 and above it shows a BiometricPrompt whose callback receives this object;
 * on older versions it starts the keyguard confirm-credential intent with request code 703.
 * finishWithStatus answers the stored result and clears the pending state so that a new request
 * can start.
 */
package unnamed;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.Collections;
import java.util.Map;

import kotlin.text.StringsKt;

public final class BiometricAuthenticator {
   /**
    * Non-null while a request is in progress; authenticate checks it to reject a second caller.
    */
   public MethodResult pendingResult;
   public CancellationSignal cancellationSignal;
   public final Activity activity;

   public BiometricAuthenticator(Activity activity) {
      this.activity = activity;
   }

   public final void authenticate(Map options, MethodResult result) {
      if (this.pendingResult != null) {
         result.error("AUTHENTICATION_BUSY", null, null);
      } else {
         Activity activity = this.activity;
         KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
         if (!keyguard.isDeviceSecure()) {
            Map status = Collections.singletonMap("status", "unavailable");
            status.getClass();
            result.success(status);
         } else {
            // Stored before any prompt is built, so that the catch below can still answer this
            // result through finishWithStatus.
            this.pendingResult = result;
            Object titleValue;
            if (options != null) {
               titleValue = options.get("title");
            } else {
               titleValue = null;
            }

            String title;
            if (titleValue instanceof String) {
               title = (String)titleValue;
            } else {
               title = null;
            }

            if (title != null) {
               // A missing or non-string value falls back to the default text; a 150-character
               // title is cut to its first 100 characters.
               title = StringsKt.take(title, 100);
            } else {
               title = "Parent verification";
            }

            Object reasonValue;
            if (options != null) {
               reasonValue = options.get("reason");
            } else {
               reasonValue = null;
            }

            String reason;
            if (reasonValue instanceof String) {
               reason = (String)reasonValue;
            } else {
               reason = null;
            }

            if (reason != null) {
               reason = StringsKt.take(reason, 200);
            } else {
               reason = "Confirm adult viewing";
            }

            try {
               int sdk = Build.VERSION.SDK_INT;
               if (sdk >= 29) {
                  BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity).setTitle(title).setSubtitle(reason);
                  builder.getClass();
                  if (sdk >= 30) {
                     PromptApi30.allowDeviceCredential(builder);
                  } else {
                     PromptApi29.allowDeviceCredential(builder);
                  }

                  // Kept in the field until finishWithStatus clears it together with
                  // pendingResult.
                  CancellationSignal signal = this.cancellationSignal = new CancellationSignal();
                  builder.build().authenticate(signal, activity.getMainExecutor(), new PromptCallback(this));
                  return;
               }

               Intent intent = keyguard.createConfirmDeviceCredentialIntent(title, reason);
               // A null intent means no credential screen can be shown, so the request ends as
               // unavailable.
               if (intent == null) {
                  this.finishWithStatus("unavailable");
                  return;
               }

               activity.startActivityForResult(intent, 703);
            } catch (Exception e) {
               this.finishWithStatus("unavailable");
            }
         }
      }
   }

   public final void finishWithStatus(String status) {
      MethodResult result = this.pendingResult;
      // Does nothing when no request is pending, so the result is answered at most once however
      // often this is called.
      if (result != null) {
         this.pendingResult = null;
         this.cancellationSignal = null;
         Map response = Collections.singletonMap("status", status);
         response.getClass();
         result.success(response);
      }
   }
}
