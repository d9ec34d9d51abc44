/*
 * Background job with two modes chosen by the constructor: kind 0 reads a content URI into memory,
 * and kind 1 compresses given bytes with MediaCompressor. For a URI it measures the duration of
 * AUDIO, reads at most 10 MiB plus one byte, re-encodes images on API 28 and above as PNG or JPEG
 * at quality 90, and looks up the display name. It then posts a MediaResultTask with the data, the
 * name and the duration. Results, size-limit rejections and caught exceptions are all posted to
 * the UI thread with runOnUiThread.
 */
package unnamed;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;

import app.tvinfo.parent.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public final class MediaTask implements Runnable {
   /**
    * 0 from the URI constructor and 1 from the byte-array constructor; run switches on this value.
    */
   public final int kind;
   public final String mimeType;
   public final MainActivity activity;
   /**
    * A Uri when kind is 0 and a byte array when kind is 1.
    */
   public final Object payload;
   public final MethodResult callback;

   public MediaTask(String mimeType, MainActivity activity, Uri uri, MethodResult callback) {
      this.kind = 0;
      this.mimeType = mimeType;
      this.activity = activity;
      this.payload = uri;
      this.callback = callback;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      MethodResult callback = this.callback;
      MainActivity activity = this.activity;
      Object payload = this.payload;
      String mimeType = this.mimeType;
      switch(kind) {
         case 0: {
            Uri uri = (Uri)payload;
            int marker = MainActivity.counter;
            Exception failure;

            try {
               // Duration is measured only for AUDIO and stays 0 for every other type.
               int duration = ContextUtils.areEqual(mimeType, "AUDIO") ? SharedUtils.audioDuration(activity, uri) : 0;
               ObjectHolder data = new ObjectHolder();
               InputStream input = activity.getContentResolver().openInputStream(uri);
               if (input == null) {
                  // A null stream is turned into an exception, which the catch below reports
                  // through CallbackTask.
                  throw new IllegalStateException();
               }

               byte[] bytes;
               try {
                  ByteArrayOutputStream output = new ByteArrayOutputStream();
                  byte[] buffer = new byte[8192];

                  // Reads at most one byte past the 10 MiB limit so oversized input can be detected
                  while(output.size() <= 10485760) {
                     // Caps each read so the total never goes past 10485761 bytes; with 10485000
                     // bytes already buffered, the next read asks for at most 761.
                     int read = input.read(buffer, 0, Math.min(8192, 10485761 - output.size()));
                     if (read < 0) {
                        break;
                     }

                     output.write(buffer, 0, read);
                  }

                  bytes = output.toByteArray();
               } catch (Throwable readFailure) {
                  // Closes the stream while keeping the read failure as the primary exception,
                  // then rethrows it to the outer catch.
                  Mp4Utils.closeSuppressed(input, readFailure);
                  throw readFailure;
               }

               input.close();
               if (bytes == null) {
                  throw new IllegalStateException();
               }

               data.value = bytes;
               // Reached only when the read filled all 10485761 bytes; the input is rejected with
               // SizeLimitTask kind 0.
               if (bytes.length > 10485760) {
                  activity.runOnUiThread(new SizeLimitTask(callback, 0));
                  return;
               }

               if (ContextUtils.areEqual(mimeType, "IMAGE") && Build.VERSION.SDK_INT >= 28) {
                  ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap((byte[])data.value));
                  source.getClass();
                  Bitmap bitmap = ImageDecoder.decodeBitmap(source, new DecoderSetup(0));
                  bitmap.getClass();

                  try {
                     ByteArrayOutputStream output = new ByteArrayOutputStream();
                     boolean hasAlpha = bitmap.hasAlpha();
                     Bitmap.CompressFormat format;
                     // PNG keeps transparency, so images with alpha use it; opaque images become
                     // JPEG.
                     if (hasAlpha) {
                        format = Bitmap.CompressFormat.PNG;
                     } else {
                        format = Bitmap.CompressFormat.JPEG;
                     }

                     if (!bitmap.compress(format, 90, output)) {
                        throw new IllegalStateException();
                     }

                     byte[] compressed = output.toByteArray();
                     compressed.getClass();
                     data.value = compressed;
                  } finally {
                     // Recycling in finally frees the bitmap even when compression fails.
                     bitmap.recycle();
                  }

                  // Re-encoding can make the data larger, so the limit is checked again, this time
                  // with SizeLimitTask kind 1.
                  if (((byte[])data.value).length > 10485760) {
                     activity.runOnUiThread(new SizeLimitTask(callback, 1));
                     return;
                  }
               }

               ObjectHolder displayName = new ObjectHolder();
               displayName.value = "";
               // Queries only the display-name column; a null cursor, an empty cursor or a null
               // value leaves the name as the empty string.
               Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
               if (cursor != null) {
                  try {
                     if (cursor.moveToFirst()) {
                        // A null name leaves the name empty.
                        String name = cursor.getString(0);
                        if (name != null) {
                           displayName.value = name;
                        }
                     }
                  } catch (Throwable cursorFailure) {
                     Mp4Utils.closeSuppressed(cursor, cursorFailure);
                     throw cursorFailure;
                  }

                  cursor.close();
               }

               activity.runOnUiThread(new MediaResultTask(callback, data, displayName, duration));
               return;
            } catch (Exception e) {
               failure = e;
            }

            // Any exception from reading, decoding or querying ends up here and is passed to
            // CallbackTask with kind 0.
            activity.runOnUiThread(new CallbackTask(callback, failure, 0));
            return;
         }
         default: {
            byte[] bytes = (byte[])payload;
            int marker = MainActivity.counter;

            try {
               File cacheDir = activity.getCacheDir();
               cacheDir.getClass();
               // The app cache directory is passed to the compressor; the map it returns goes to
               // CallbackTask with kind 1.
               Map result = MediaCompressor.INSTANCE.compressMedia(mimeType, bytes, cacheDir);
               activity.runOnUiThread(new CallbackTask(callback, result, 1));
            } catch (Exception e) {
               // Here the failure is reported through IndexedTask 2 rather than by passing the
               // exception on.
               activity.runOnUiThread(new IndexedTask(2, callback));
            }

            return;
         }
      }
   }

   /**
    * Byte-array mode: kind 1 sends run to the compression branch.
    */
   public MediaTask(String mimeType, byte[] bytes, MainActivity activity, MethodResult callback) {
      this.kind = 1;
      this.mimeType = mimeType;
      this.payload = bytes;
      this.activity = activity;
      this.callback = callback;
   }
}
