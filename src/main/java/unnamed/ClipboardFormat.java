/*
 * Maps only "text/plain" to PLAIN_TEXT; any other MIME type is reported and yields null.
 */
package unnamed;

public enum ClipboardFormat {
   PLAIN_TEXT;

   public static ClipboardFormat fromMimeType(String mimeType) {
      for (ClipboardFormat format : values()) {
         if ("text/plain".equals(mimeType)) {
            return format;
         }
      }

      Logger.report("No such ClipboardContentFormat: ", mimeType);
      return null;
   }
}
