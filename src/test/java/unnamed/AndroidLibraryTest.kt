/*
 * Tests helpers of MediaCompressor, ClipboardFormat and ActivityOptionsHelper directly, reading
 * Robolectric's ShadowLog for what they log. It covers the reflection guard, the search for an
 * Activity through a context chain, EXIF orientation on real bitmaps under native graphics, MIME
 * lookup of clipboard formats, and share identity on ActivityOptions.
 */
package unnamed

import android.app.ActivityOptions
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import app.tvinfo.parent.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidLibraryTest {
    /**
     * Returns only the messages for one tag, in the order they were logged.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun reflectionGuardTurnsMissingPiecesIntoLoggedFalse() {
        assertTrue(MediaCompressor.guardReflection("present") { true })
        assertFalse(MediaCompressor.guardReflection("refused") { false })
        assertFalse(MediaCompressor.guardReflection("noClass") { Class.forName("no.such.Type") != null })
        assertFalse(MediaCompressor.guardReflection("noMethod") { String::class.java.getMethod("noSuchMethod") != null })
        // A false block logs its label, and a missing class or method logs the label prefixed with
        // ClassNotFound: or NoSuchMethod:, each ending as false.
        assertEquals(listOf("refused", "ClassNotFound: noClass", "NoSuchMethod: noMethod"), logged("ReflectionGuard"))
        // Any other exception is not caught and reaches the caller.
        assertThrows(IllegalStateException::class.java) { MediaCompressor.guardReflection("other") { error("other") } }

        val length = String::class.java.getMethod("length")
        // returnsType compares the method's return type with the class supplied: length returns
        // int, not long.
        assertTrue(MediaCompressor.returnsType(length) { Int::class.javaPrimitiveType!! })
        assertFalse(MediaCompressor.returnsType(length) { Long::class.javaPrimitiveType!! })
    }

    @Test
    fun findActivityWalksTheWrapperChain() {
        val activity = startApp()
        // Two wrappers deep, the activity itself is found.
        assertSame(activity, MediaCompressor.findActivity(ContextWrapper(ContextWrapper(activity))))
        // The application is no Activity and wraps none, so the search ends in null.
        assertNull(MediaCompressor.findActivity(activity.application))
        assertNull(MediaCompressor.findActivity(null))
    }

    @Test
    fun exifOrientationAppliesOnlyTheMirror() {
        fun strip(): Bitmap = Bitmap.createBitmap(intArrayOf(Color.RED, Color.BLUE), 2, 1, Bitmap.Config.ARGB_8888)
        fun column(): Bitmap = Bitmap.createBitmap(intArrayOf(Color.RED, Color.BLUE), 1, 2, Bitmap.Config.ARGB_8888)
        for (orientation in listOf(2, 7)) {
            val input = strip()
            // Orientations 2 and 7 swap the two pixels left to right, and the input bitmap is
            // recycled.
            val mirrored = MediaCompressor.applyExifOrientation(input, orientation)!!
            assertEquals(listOf(Color.BLUE, Color.RED), listOf(mirrored.getPixel(0, 0), mirrored.getPixel(1, 0)))
            assertTrue(input.isRecycled)
        }
        for (orientation in listOf(4, 5)) {
            // Orientations 4 and 5 swap the two pixels top to bottom.
            val flipped = MediaCompressor.applyExifOrientation(column(), orientation)!!
            assertEquals(listOf(Color.BLUE, Color.RED), listOf(flipped.getPixel(0, 0), flipped.getPixel(0, 1)))
        }
        for (orientation in listOf(1, 3, 6, 8, 9)) {
            val input = strip()
            // Other orientations return the same bitmap, and only the unknown 9 is logged.
            assertSame(input, MediaCompressor.applyExifOrientation(input, orientation))
        }
        assertEquals(listOf("Unknown EXIF orientation: 9"), logged("ImageUtils"))
        // A null bitmap gives null.
        assertNull(MediaCompressor.applyExifOrientation(null, 2))
    }

    @Test
    fun onlyPlainTextIsAClipboardFormat() {
        assertSame(ClipboardFormat.PLAIN_TEXT, ClipboardFormat.fromMimeType("text/plain"))
        // Only text/plain maps to a format; other types give null and a line under the tag Logger.
        assertNull(ClipboardFormat.fromMimeType("text/html"))
        assertEquals(listOf("No such ClipboardContentFormat: text/html"), logged("Logger"))
    }

    @Test
    fun shareIdentityIsDisabled() {
        val options = ActivityOptions.makeBasic().setShareIdentityEnabled(true)
        ActivityOptionsHelper.disableShareIdentity(options)
        // After disableShareIdentity the option is off, even though it was enabled.
        assertFalse(options.isShareIdentityEnabled)
    }
}
