/*
 * Drives the pickMedia and compressMedia calls end to end through MainActivity. Robolectric
 * shadows play out each pick: the content resolver serves a stream, and optionally a display name,
 * for one uri. The started activity is read back for its request code and intent, and a result is
 * fed in as the system picker would return it. Compression tests send generated bitmaps and check
 * the answer's name, size ceiling and decoded dimensions, or the COMPRESSION_FAILED code for input
 * the app refuses.
 */
package app.tvinfo.parent

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own activity with no pick
     * left pending.
     */
    private val app = startApp()
    /**
     * The stream, the cursor, the metadata entry and the picker result all use this one uri, so
     * the app reads all of them through it.
     */
    private val uri = Uri.parse("content://media.test/item")

    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Each pixel's red and green give its column and row modulo 256, so a pixel read after
        // re-encoding can be checked against its position.
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, 128))
        return ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()
    }

    /** Picks with [arguments]; the picker answers with [uri] serving [stream]. */
    private fun pick(arguments: Map<String, String>, stream: InputStream, name: String? = null): Answer? {
        // The stream and cursor must be registered before receiveResult hands the uri to the app.
        shadowOf(app.contentResolver).registerInputStream(uri, stream)
        if (name != null) {
            shadowOf(app.contentResolver).setCursor(
                uri,
                RoboCursor().apply {
                    // Only _display_name is served; without a name the answer's name comes back
                    // empty, as the audio test shows.
                    setColumnNames(listOf("_display_name"))
                    setResults(arrayOf(arrayOf<Any>(name)))
                },
            )
        }
        // send returns at once with a recorder; the answer arrives only after the picker result is
        // delivered below.
        val pending = app.send("pickMedia", arguments)
        val started = shadowOf(app).nextStartedActivityForResult
        // The picker must be started for a result with request code 701.
        assertEquals(701, started.requestCode)
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return pending.await()
    }

    private fun pickerIntent(arguments: Map<String, String>): Intent {
        val pending = app.send("pickMedia", arguments)
        val intent = shadowOf(app).nextStartedActivityForResult.intent
        // Cancelling lets the pending call finish, so the next pickerIntent call is not refused as
        // busy.
        shadowOf(app).receiveResult(intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick answers success with no value.
        assertEquals(Answer("success"), pending.await())
        return intent
    }

    @Test
    fun pickedImageIsReadReencodedAndNamed() {
        val answer = pick(mapOf("kind" to "IMAGE"), ByteArrayInputStream(image(40, 30)), "photo.png")!!
        val result = answer.value as Map<*, *>
        assertEquals("photo.png", result["name"])
        // Images carry a duration of 0.
        assertEquals(0, result["durationMs"])
        val decoded = (result["data"] as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(40, decoded.width)
        // Because colour follows position, the last pixel must come back as rgb(39, 29, 128).
        assertEquals(Color.rgb(39, 29, 128), decoded.getPixel(39, 29))
    }

    @Test
    fun pickedAudioKeepsItsBytesAndGetsItsDuration() {
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, uri),
            MediaMetadataRetriever.METADATA_KEY_DURATION,
            "1500",
        )
        val bytes = byteArrayOf(1, 2, 3)
        // Audio picked from files is returned byte for byte, not re-encoded.
        val result = pick(mapOf("kind" to "AUDIO", "source" to "files"), ByteArrayInputStream(bytes))!!.value as Map<*, *>
        assertArrayEquals(bytes, result["data"] as ByteArray)
        assertEquals("", result["name"])
        // The duration comes from MediaMetadataRetriever's duration key for the uri, which is 1500
        // ms here.
        assertEquals(1500, result["durationMs"])
    }

    @Test
    fun pickFailuresAnswerErrors() {
        // 10_485_761 is one byte over 10 MiB (10 × 1024 × 1024 = 10_485_760) and is refused as
        // MEDIA_TOO_LARGE.
        val tooLarge = pick(mapOf("kind" to "AUDIO"), ByteArrayInputStream(ByteArray(10_485_761)))
        assertEquals("MEDIA_TOO_LARGE", tooLarge!!.code)
        val broken = object : InputStream() {
            override fun read(): Int = throw IOException("disk gone")
        }
        // A read that throws IOException ends as MEDIA_READ_FAILED, carrying the exception's
        // message.
        assertEquals(Answer("error", code = "MEDIA_READ_FAILED", message = "disk gone"), pick(mapOf("kind" to "AUDIO"), broken))
    }

    @Test
    fun pickerIntentFollowsKindSourceAndApi() {
        val photos = pickerIntent(mapOf("kind" to "IMAGE"))
        assertEquals("android.provider.action.PICK_IMAGES", photos.action)
        assertNull(photos.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // A call with no kind gets the photo picker as well.
        assertEquals("android.provider.action.PICK_IMAGES", pickerIntent(emptyMap()).action)

        val audio = pickerIntent(mapOf("kind" to "AUDIO"))
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "audio/*"), listOf(audio.action, audio.type))

        val imageFile = pickerIntent(mapOf("kind" to "IMAGE", "source" to "files"))
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "image/*"), listOf(imageFile.action, imageFile.type))
        // From files, images are limited to JPEG and PNG through EXTRA_MIME_TYPES.
        assertArrayEquals(arrayOf("image/jpeg", "image/png"), imageFile.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        // With SDK_INT patched to 32, an image pick falls back to ACTION_GET_CONTENT with
        // CATEGORY_OPENABLE and the same JPEG/PNG filter.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            val older = pickerIntent(mapOf("kind" to "IMAGE"))
            assertEquals(Intent.ACTION_GET_CONTENT, older.action)
            assertTrue(older.hasCategory(Intent.CATEGORY_OPENABLE))
            assertArrayEquals(arrayOf("image/jpeg", "image/png"), older.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        } finally {
            // The finally puts SDK_INT back to 35 even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun onlyOnePickAtATimeAndNoPickerIsUnavailable() {
        // The first pick stays pending, so a second call is refused with PICKER_BUSY rather than
        // queued.
        val first = app.send("pickMedia")
        assertEquals(Answer("error", code = "PICKER_BUSY"), app.call("pickMedia"))
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Answer("success"), first.await())

        // With checkActivities(true), starting an intent that nothing resolves fails, and the app
        // answers PICKER_UNAVAILABLE.
        shadowOf(app.application).checkActivities(true)
        assertEquals(Answer("error", code = "PICKER_UNAVAILABLE"), app.call("pickMedia"))
        // The repeat shows that a failed start leaves no pick pending, since the answer is not
        // PICKER_BUSY.
        assertEquals(Answer("error", code = "PICKER_UNAVAILABLE"), app.call("pickMedia"))
    }

    @Test
    fun compressedImageIsAJpegOfAtMost200KiB() {
        // 2400×1800 comes back as 1920×1440, a factor of 0.8 that keeps the 4:3 ratio.
        val result = app.call("compressMedia", mapOf("kind" to "IMAGE", "data" to image(2400, 1800)))!!.value as Map<*, *>
        assertEquals("reminder.jpg", result["name"])
        val data = result["data"] as ByteArray
        // 200 * 1024 bytes is the 200 KiB ceiling.
        assertTrue(data.size <= 200 * 1024)
        // inJustDecodeBounds reads only the header, which gives the MIME type and size without
        // decoding pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        assertEquals(listOf("image/jpeg", 1920, 1440), listOf(bounds.outMimeType, bounds.outWidth, bounds.outHeight))
    }

    @Test
    fun compressionRefusesEmptyOversizedAndUnknownInput() {
        // Every refusal carries the same code and no message.
        val failed = Answer("error", code = "COMPRESSION_FAILED")
        assertEquals(failed, app.call("compressMedia", mapOf("kind" to "IMAGE", "data" to ByteArray(0))))
        assertEquals(failed, app.call("compressMedia", mapOf("kind" to "IMAGE", "data" to ByteArray(10_485_761))))
        // VIDEO is refused even when the data is a valid image.
        assertEquals(failed, app.call("compressMedia", mapOf("kind" to "VIDEO", "data" to image(4, 4))))
        // Three bytes that form no image fail too.
        assertEquals(failed, app.call("compressMedia", mapOf("kind" to "IMAGE", "data" to byteArrayOf(1, 2, 3))))
    }
}
