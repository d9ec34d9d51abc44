/*
 * Shrinks an image or a short audio clip into a small JPEG or a mono AAC-in-MP4 payload, returned
 * as a map with data, name and duration. It also holds standalone helpers: EXIF mirroring,
 * display-size reporting, collection-to-array copying, channel draining and context merging for
 * coroutines, zlib deflate/inflate, little-endian integer I/O, bounded system properties and JSON
 * wrapping. In compressMedia an image is decoded at a power-of-two sample size, oriented,
 * flattened onto white, then re-encoded at falling sizes and qualities until it fits. Audio is
 * staged in a temp file, decoded to PCM with MediaCodec, downmixed to mono, re-encoded to AAC,
 * muxed to MP4 and handed to Mp4Utils.addGaplessTag. The object declares no var properties, so
 * calls share nothing but the constant vals.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.AudioFormat
import android.media.ExifInterface
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.util.Log
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Array as ReflectArray
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object MediaCompressor {

    /**
     * Returns the input unchanged when it is null or the orientation is 1, 3, 6, 8 or unknown
     * (unknown values are also logged). Only 2, 4, 5 and 7 produce a mirrored copy, and then the
     * input is recycled unless createBitmap returned that same instance, so callers must keep
     * using the returned bitmap from then on.
     */
    fun applyExifOrientation(bitmap: Bitmap?, orientation: Int): Bitmap? {
        if (bitmap == null) return bitmap

        when (orientation) {
            1, 3, 6, 8 -> return bitmap

            2, 4, 5, 7 -> {
                val width = bitmap.width
                val height = bitmap.height
                val matrix = Matrix()
                when (orientation) {
                    2 -> {
                        // A scale of -1 on x about the horizontal centre mirrors left-right while
                        // keeping the image inside the same 0..width box; case 7 builds the
                        // identical matrix.
                        matrix.setScale(-1f, 1f, width / 2f, height / 2f)
                    }

                    4 -> {
                        // Mirrors top-bottom about the vertical centre; case 5 below builds the
                        // same matrix.
                        matrix.setScale(1f, -1f, width / 2f, height / 2f)
                    }

                    5 -> {
                        matrix.setScale(1f, -1f, width / 2f, height / 2f)
                    }

                    7 -> {
                        matrix.setScale(-1f, 1f, width / 2f, height / 2f)
                    }

                    else -> return bitmap
                }
                val result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
                // createBitmap may return the source itself for an identity transform, and
                // recycling it then would hand back a dead bitmap, hence the comparison.
                if (result != bitmap) {
                    bitmap.recycle()
                }
                return result
            }

            else -> {
                Log.e("ImageUtils", "Unknown EXIF orientation: $orientation")
                return bitmap
            }
        }
    }

    /**
     * Collections.singletonList is immutable, so add or set calls on the result throw
     * UnsupportedOperationException.
     */
    fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

    /**
     * Does nothing when no Activity can be reached by unwrapping context. Otherwise it reports the
     * maximum window bounds (API 30+) or the real display size in pixels, together with the
     * display density, to sink.bridge with 0 as the first argument.
     */
    fun updateDisplayMetrics(context: Context, sink: MetricsSink) {
        val activity = findActivity(context) ?: return

        val systemSize = when {
            Build.VERSION.SDK_INT >= 30 -> {
                // maximumWindowMetrics gives the largest bounds a window of this activity could
                // take; the !! throws if the service lookup returns null.
                val wm = activity.getSystemService(WindowManager::class.java)
                wm!!.maximumWindowMetrics.bounds
            }

            else -> {
                val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                // getRealSize fills the Point with the full display size in the current rotation,
                // and the Rect is anchored at 0,0 so its width and height equal that size.
                val realSize = Point().also { display.getRealSize(it) }
                Rect(0, 0, realSize.x, realSize.y)
            }
        }

        @Suppress("UNUSED_VARIABLE")
        val metricsProvider: WindowMetricsProvider = when {
            Build.VERSION.SDK_INT >= 30 -> {
                if (Build.VERSION.SDK_INT < 30) {
                    throw Exception("Incompatible SDK version")
                } else {
                    WindowMetricsHolder.instance.providerFor(activity)
                }
            }

            else -> when {
                Build.VERSION.SDK_INT >= 34 -> WindowMetricsApi34()
                Build.VERSION.SDK_INT >= 31 -> WindowMetricsApi31()
                Build.VERSION.SDK_INT >= 30 -> WindowMetricsApi30()
                Build.VERSION.SDK_INT >= 29 -> WindowMetricsApi29()
                else -> LegacyWindowMetrics()
            }.build()
        }

        // An inverted rect would give a negative width or height below; require throws
        // IllegalArgumentException with the given message instead.
        require(systemSize.left <= systemSize.right) {
            "Left must be less than or equal to right, left: ${systemSize.left}, right: ${systemSize.right}"
        }
        require(systemSize.top <= systemSize.bottom) {
            "top must be less than or equal to bottom, top: ${systemSize.top}, bottom: ${systemSize.bottom}"
        }

        // A new Rect with the same edges, so the bounds object from the window metrics is not
        // kept; width() is right minus left, e.g. 0..1080 gives 1080.
        val sizePx = Rect(systemSize.left, systemSize.top, systemSize.right, systemSize.bottom)

        sink.bridge.updateDisplayMetrics(
            0,
            sizePx.width().toFloat(),
            sizePx.height().toFloat(),
            context.resources.displayMetrics.density,
        )
    }

    /**
     * Bounds are checked before order, so (-1, -5, 10) reports IndexOutOfBoundsException rather
     * than the order error. An empty range with fromIndex equal to toIndex, including (size,
     * size), passes both checks.
     */
    fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
        if (fromIndex < 0 || toIndex > size) {
            throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
        }
        if (fromIndex > toIndex) {
            throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
        }
    }

    @Throws(IOException::class)
    fun deflate(bytes: ByteArray): ByteArray {
        // BEST_SPEED trades ratio for speed; the default constructor writes zlib framing, not raw
        // deflate, which matches the default Inflater used in readCompressed.
        val deflater = Deflater(Deflater.BEST_SPEED)
        val baos = ByteArrayOutputStream()
        try {
            // Closing the stream through use finishes the deflate stream, so every compressed byte
            // is in baos before toByteArray reads it.
            DeflaterOutputStream(baos, deflater).use { stream ->
                stream.write(bytes)
            }
        } finally {
            // DeflaterOutputStream does not end a Deflater that was passed in, so its native
            // memory is freed here, also when write throws.
            deflater.end()
        }
        return baos.toByteArray()
    }

    /** Deletes every file below [file]; directories themselves are kept. */
    fun deleteFilesRecursively(file: File): Boolean {
        // An unlistable directory (listFiles returns null) makes the call return false without
        // touching its contents. Otherwise the result is true only when every child reported true.
        if (file.isDirectory) {
            val children = file.listFiles() ?: return false
            var success = true
            for (child in children) {
                // The recursive call comes first, so one false result does not short-circuit
                // deletion of the remaining siblings.
                success = deleteFilesRecursively(child) && success
            }
            return success
        }
        // Plain files and missing paths report true whatever delete returns, so false can only
        // come from an unlistable directory somewhere below.
        file.delete()
        return true
    }

    fun findActivity(context: Context?): Activity? =
        when (context) {
            null -> {
                null
            }

            is Activity -> {
                context
            }

            is ContextWrapper -> {
                // Activity is tested before ContextWrapper because Activity is itself a
                // ContextWrapper. The recursion follows baseContext until it reaches an Activity,
                // a non-wrapper context or null.
                findActivity(context.baseContext)
            }

            else -> {
                null
            }
        }

    /**
     * Shared zero-length result for empty collections in toObjectArray, so no new array is
     * allocated for each empty input.
     */
    val EMPTY_OBJECTS: Array<Any?> = arrayOfNulls(0)
    val CLOSED_EMPTY_TOKEN = NamedSymbol("CLOSED_EMPTY", 3)

    val NULL_TOKEN = NamedSymbol("NULL", 3)

    /**
     * Turns failures of a reflective check into false. A false result logs only the method name, a
     * missing class or method is logged with a prefix, and any other exception propagates
     * unchanged.
     */
    fun guardReflection(methodName: String, body: () -> Boolean): Boolean {
        return try {
            body().also { success ->
                if (!success) {
                    Log.e("ReflectionGuard", methodName)
                }
            }
        } catch (e: ClassNotFoundException) {
            Log.e("ReflectionGuard", "ClassNotFound: $methodName")
            false
        } catch (e: NoSuchMethodException) {
            Log.e("ReflectionGuard", "NoSuchMethod: $methodName")
            false
        }
    }

    fun returnsType(method: Method, supplier: ClassSupplier): Boolean {
        // Class objects compare by identity, so a subclass or a primitive/boxed pair such as int
        // and Integer counts as a different return type.
        return method.returnType == supplier.get()
    }

    val ORDER_TAG_2 = OrderTag(2)
    val ORDER_TAG_3 = OrderTag(3)
    val ORDER_TAG_0 = OrderTag(0)
    val ORDER_TAG_1 = OrderTag(1)
    val LIST_VIEW_CLASS = ClassNameRef("android.widget.ListView")
    val RADIO_GROUP_CLASS = ClassNameRef("android.widget.RadioGroup")
    val MENU_ITEM_CLASS = ClassNameRef("android.view.MenuItem")
    val INT_TAG_11 = IntTag(11)

    /**
     * Copies the elements into a new Object array, using size only as a first guess. If the
     * iterator yields more elements the array grows, and if it yields fewer it is trimmed, so the
     * result always has exactly as many slots as elements seen. A zero size, or an iterator that
     * yields nothing, returns the shared EMPTY_OBJECTS.
     */
    fun Collection<*>.toObjectArray(): Array<Any?> {
        val size = this.size
        if (size != 0) {
            val iterator = iterator()
            if (iterator.hasNext()) {
                var result = arrayOfNulls<Any?>(size)
                var index = 0
                while (true) {
                    // next is the number of elements stored once this step is done.
                    val next = index + 1
                    result[index] = iterator.next()
                    // Array full: return it if the iterator is done, else grow. Example: size 4
                    // but 5 elements; at next = 4 hasNext is true, newSize = (4*3+1) ushr 1 = 6,
                    // the fifth element goes to index 4, then at next = 5 the trimmed copy of
                    // length 5 is returned.
                    if (next >= result.size) {
                        if (!iterator.hasNext()) {
                            return result
                        }
                        // Grow by roughly 1.5x, capped just below Int.MAX_VALUE
                        var newSize = (next * 3 + 1) ushr 1
                        // newSize only fails to exceed next once next*3+1 overflows Int; the size
                        // then jumps straight to 2147483645, and an array already at that length
                        // throws OutOfMemoryError.
                        if (newSize <= next) {
                            newSize = 2147483645
                            if (next >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                        }
                        result = Arrays.copyOf(result, newSize)
                    } else if (!iterator.hasNext()) {
                        // Fewer elements than size promised: e.g. size 4 with 2 elements returns a
                        // length-2 copy.
                        return Arrays.copyOf(result, next)
                    }
                    index = next
                }
            }
        }
        return EMPTY_OBJECTS
    }

    /**
     * Fills [array] when it is large enough, null-terminating the unused tail;
     * otherwise allocates a new array of the same component type.
     */
    @Suppress("UNCHECKED_CAST")
    fun Collection<*>.toTypedArray(array: Array<Any?>): Array<Any?> {
        val size = this.size
        var index = 0
        if (size == 0) {
            // Empty collection with a non-empty array: only slot 0 is nulled and the remaining
            // slots stay as the caller left them; a zero-length array is returned untouched.
            if (array.isNotEmpty()) {
                array[0] = null
                return array
            }
        } else {
            val iterator = iterator()
            if (iterator.hasNext()) {
                // The caller's array is reused only when size fits. A larger collection gets a new
                // array of the same runtime component type through reflection, so a String[]
                // argument yields a String[].
                var result: Array<Any?> = if (size <= array.size) {
                    array
                } else {
                    ReflectArray.newInstance(array.javaClass.componentType, size) as Array<Any?>
                }
                while (true) {
                    val next = index + 1
                    result[index] = iterator.next()
                    if (next >= result.size) {
                        if (!iterator.hasNext()) {
                            return result
                        }
                        var newSize = (next * 3 + 1) ushr 1
                        if (newSize <= next) {
                            newSize = 2147483645
                            if (next >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                        }
                        // Arrays.copyOf keeps the component type; once grown, result is no longer
                        // the caller's array, so the trimmed-copy path applies at the end.
                        result = Arrays.copyOf(result, newSize)
                    } else if (!iterator.hasNext()) {
                        // Ran out early inside the caller's array: the slot right after the last
                        // element is nulled, e.g. length 5 with 2 elements gives [a, b, null, old,
                        // old].
                        if (result === array) {
                            array[next] = null
                            return array
                        }
                        // In an array made here the tail is trimmed instead, so no null marker is
                        // needed.
                        return Arrays.copyOf(result, next)
                    }
                    index = next
                }
            }
            // size was non-zero but the iterator yielded nothing, which is handled like an empty
            // collection.
            if (array.isNotEmpty()) {
                array[0] = null
            }
        }
        return array
    }

    fun drainChain(continuation: Continuation<*>, context: CoroutineContext) {
        var frame: CoroutineStackFrame? = continuation as? CoroutineStackFrame
        if (context[ContextMarker] != null) {
            while (frame != null) {
                frame = frame.callerFrame
            }
        }
    }

    /**
     * Emits each element of producer.channel to collector in order until the iterator reports no
     * more. With consume set, the producer is always cancelled at the end: with null after normal
     * completion, or with a CancellationException when anything fails, including emit.
     */
    suspend fun consumeChannel(
        collector: ValueCollector,
        producer: ChannelProducer,
        consume: Boolean,
    ) {
        try {
            val iterator = ReceiveBufferIterator(producer.channel)
            while (iterator.hasNext()) {
                val element = iterator.current
                if (element === ChannelStates.NO_RECEIVE_RESULT) {
                    throw IllegalStateException("`hasNext()` has not been invoked")
                }
                // current is reset to the marker after each read, so reading again without a fresh
                // hasNext() hits the check above.
                iterator.current = ChannelStates.NO_RECEIVE_RESULT
                // A CLOSED element rethrows the buffer's close cause, or a ChannelClosedException
                // when it closed without one.
                if (element === ChannelStates.CLOSED) {
                    throw iterator.buffer.closeCause() ?: ChannelClosedException("Channel was closed")
                }
                collector.emit(element)
            }
        } catch (cause: Throwable) {
            if (consume) {
                // A failure that already is a CancellationException is passed on as is; any other
                // is wrapped with the original as cause, so cancel always receives a cancellation.
                val cancellation = cause as? CancellationException
                    ?: CancellationException("Channel was consumed, consumer had failed").also {
                        it.initCause(cause)
                    }
                producer.cancel(cancellation)
            }
            // The caller sees the original error, not the wrapper.
            throw cause
        }
        if (consume) producer.cancel(null)
    }

    @Suppress("UNUSED_PARAMETER")
    fun intersect(first: CoroutineContext, second: CoroutineContext, flag: Boolean): CoroutineContext {
        val isMainFlag = first.fold(false) { acc, elem -> acc || elem is MainDispatcherElement }
        val onMainFlag = second.fold(false) { acc, elem -> acc || elem is MainDispatcherElement }

        if (!isMainFlag && !onMainFlag) {
            return first.plus(second)
        }

        // Example: first = [main element, job A] and second = [name B] give [job A, name B]; with
        // second = [main element, name B] its main element is dropped too, so none remains.
        return first.fold<CoroutineContext>(EmptyCoroutineContext) { stripped, elem ->
            if (elem !is MainDispatcherElement) stripped.plus(elem) else stripped
        }.plus(
            if (onMainFlag) {
                second.fold<CoroutineContext>(EmptyCoroutineContext) { stripped, elem ->
                    if (elem is MainDispatcherElement)
                        stripped
                    else
                        stripped.plus(elem)
                }
            } else second,
        )
    }

    /**
     * Type must be exactly IMAGE or AUDIO. Image results hold JPEG bytes with durationMs 0; audio
     * results hold MP4 bytes plus frame, packet and timestamp figures. Every path either returns a
     * map or throws, and none returns null.
     */
    @Throws(IOException::class)
    fun compressMedia(type: String, bytes: ByteArray, tempDir: File?): Map<String, Any>? {
        // Rejects empty input and input above 10,485,760 bytes with IllegalArgumentException
        // before any decoding starts.
        require(bytes.isNotEmpty() && bytes.size <= 10 * 1024 * 1024)

        if (type == "IMAGE") {
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                // ImageDecoder applies the EXIF orientation itself. The software allocator keeps
                // the pixels drawable onto the software Canvas below. As on the older path, the
                // sample size doubles until the longest side fits within 3840.
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    var sampleSize = 1
                    while (max(info.size.width, info.size.height) / sampleSize > 3840) sampleSize *= 2
                    decoder.setTargetSampleSize(sampleSize)
                }
            } else {
                // First pass reads only the header to fill outWidth and outHeight; no pixels are
                // allocated and the returned bitmap is discarded.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)

                // If the image exceeds the dimension limit, find a proportional downsampling factor (power of 2)
                require(opts.outWidth > 0 && opts.outHeight > 0)
                opts.inSampleSize = 1
                // Integer division, e.g. 8000x6000: 8000/1 and 8000/2 both exceed 3840, 8000/4 =
                // 2000 does not, so the sample size is 4 and the decode is about 2000x1500.
                while (max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 3840) opts.inSampleSize *= 2
                opts.inJustDecodeBounds = false

                // Second pass decodes the pixels at that sample size; null means the bytes could
                // not be decoded as an image.
                val rawBitmap =
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                        ?: throw IllegalStateException("INVALID_MEDIA")

                // BitmapFactory does not apply EXIF orientation, so the tag is read separately
                // from the same bytes and applied by hand below.
                val exif = ExifInterface(bytes.inputStream())

                val orientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                val matrix = Matrix()
                // ORIENTATION_NORMAL and unknown values leave the identity matrix, in which case
                // createBitmap may hand back rawBitmap itself.
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                        matrix.setRotate(180f)
                        matrix.postScale(-1f, 1f)
                    }
                    // A rotation followed by postScale(-1, 1) gives the mirrored variants;
                    // createBitmap moves the transformed bounds back to 0,0, so negative
                    // coordinates from rotation do not matter.
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        matrix.setRotate(90f)
                        matrix.postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        matrix.setRotate(-90f)
                        matrix.postScale(-1f, 1f)
                    }
                }

                // Copy with normal orientation
                val transformed = Bitmap.createBitmap(
                    rawBitmap,
                    0,
                    0,
                    rawBitmap.width,
                    rawBitmap.height,
                    matrix,
                    true,
                )
                // Recycles the decoded source only when a separate copy was made.
                if (transformed != rawBitmap) rawBitmap.recycle()
                transformed
            }

            // Flatten onto an opaque white background
            val screenshot = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                canvas.drawColor(android.graphics.Color.WHITE) // Fill transparency
                canvas.drawBitmap(bitmap, 0f, 0f, null)
            }
            // The decoded bitmap is not needed once drawn; from here only screenshot and at most
            // one scaled copy hold pixels.
            bitmap.recycle()

            // out keeps the latest attempt, so when nothing fits 200 KiB the 1280-side, quality-76
            // output is what gets checked and returned.
            var out = ByteArray(0)
            var lastBitmap = screenshot
            try {
                // Try smaller sizes and lower JPEG qualities until the result fits in 200 KiB
                for (maxSide in intArrayOf(1920, 1600, 1280)) {
                    // Capped at 1.0 so small images are never enlarged; e.g. 4000x3000 at maxSide
                    // 1920 gives scale 0.48 and 1920x1440.
                    val scale = minOf(1.0, maxSide.toDouble() / maxOf(screenshot.width, screenshot.height))

                    // Frees the previous pass's scaled copy before making the next; screenshot
                    // stays as the source for every size.
                    if (lastBitmap != screenshot) lastBitmap.recycle()
                    val scaled = if (scale < 1.0) {
                        Bitmap.createScaledBitmap(
                            screenshot,
                            max(1, (screenshot.width * scale).toInt()),
                            max(1, (screenshot.height * scale).toInt()),
                            true,
                        )
                    } else screenshot
                    lastBitmap = scaled

                    for (q in intArrayOf(88, 82, 76)) {
                        ByteArrayOutputStream().apply {
                            // A false return from compress becomes IllegalStateException through
                            // check.
                            check(scaled.compress(Bitmap.CompressFormat.JPEG, q, this))
                            out = toByteArray()
                        }
                        // 204,800 bytes. Pairs are tried in order from 1920/88 to 1280/76, nine
                        // attempts at most, and the first that fits is returned.
                        if (out.size <= 200 * 1024) {
                            return mapOf(
                                "data" to out,
                                "name" to "reminder.jpg",
                                "durationMs" to 0,
                            )
                        }
                    }
                }
                // After all nine attempts miss 200 KiB, the last output is still accepted up to 1
                // MiB; anything larger throws IllegalStateException.
                check(out.size <= 1024 * 1024)

                return mapOf(
                    "data" to out,
                    "name" to "reminder.jpg",
                    "durationMs" to 0,
                )
            } finally {
                // Runs on every return and throw. lastBitmap is recycled only when it is a
                // separate scaled copy, so screenshot is recycled once.
                if (lastBitmap != screenshot) lastBitmap.recycle()
                screenshot.recycle()
            }
        } else if (type == "AUDIO") {
            // MediaExtractor reads from a path here, so the bytes are staged in tempDir, or the
            // default temp directory when tempDir is null; both files are deleted in finally.
            val tmpIn = File.createTempFile("compress-in-", ".audio", tempDir)
            val tmpOut = File.createTempFile("compress-out-", ".m4a", tempDir)
            val ex = MediaExtractor()
            // One 30-second deadline covers decoding and encoding together; each loop pass checks
            // it and throws IllegalStateException once it has passed.
            val deadlineNs = System.nanoTime() + 30_000_000_000
            // These hold codecs and the muxer only while they are running, so the catch releases
            // just what is still open; each is set back to null after its normal release.
            var openDecoder: MediaCodec? = null
            var openEncoder: MediaCodec? = null
            var openMuxer: MediaMuxer? = null
            try {
                tmpIn.writeBytes(bytes)

                ex.setDataSource(tmpIn.path)
                // The input must hold exactly one track, and that track must be audio.
                require(ex.trackCount == 1)
                val fmt = ex.getTrackFormat(0)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: throw IllegalStateException("INVALID_MEDIA")
                require(mime.startsWith("audio/"))
                ex.selectTrack(0)

                val durationUs = fmt.getLong(MediaFormat.KEY_DURATION)
                // Durations from 1 µs to 30 s pass; anything else, including zero, throws with
                // message AUDIO_TOO_LONG.
                require(durationUs in 1..30_000_000) { "AUDIO_TOO_LONG" }

                val dec = MediaCodec.createDecoderByType(mime)
                openDecoder = dec
                dec.configure(fmt, null, null, 0)
                dec.start()

                val info = MediaCodec.BufferInfo()
                val pcm = ByteArrayOutputStream()

                var inputDone = false
                var decoded = false

                // Container values, replaced below if the decoder reports a different output
                // format.
                var sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var channelCount = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

                // Decode the whole track to 16-bit PCM
                while (!decoded) {
                    check(System.nanoTime() < deadlineNs)
                    if (!inputDone) {
                        // 1 ms timeouts keep the loop alternating between feeding input and
                        // draining output.
                        val idx = dec.dequeueInputBuffer(1_000)
                        if (idx >= 0) {
                            val buf = dec.getInputBuffer(idx)!!
                            val size = ex.readSampleData(buf, 0)
                            // readSampleData returns -1 after the last sample; an empty
                            // END_OF_STREAM buffer is then queued once and feeding stops.
                            if (size >= 0) {
                                dec.queueInputBuffer(idx, 0, size, ex.sampleTime, 0)
                                ex.advance()
                            } else {
                                dec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            }
                        }
                    }

                    val outIdx = dec.dequeueOutputBuffer(info, 1_000)
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val outFmt = dec.outputFormat
                        sampleRate = outFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channelCount = outFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // An encoding other than 16-bit PCM is rejected; without the key the
                        // reading code below assumes 16-bit samples.
                        if (outFmt.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            require(outFmt.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_16BIT)
                        }
                    } else if (outIdx >= 0) {
                        val buf = dec.getOutputBuffer(outIdx)!!
                        // position and limit narrow the buffer to this output's valid bytes before
                        // they are copied out.
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        val chunk = ByteArray(info.size)
                        buf.get(chunk)
                        pcm.write(chunk)
                        // Decoded PCM is capped at 6 MiB; a longer decode throws
                        // IllegalArgumentException.
                        require(pcm.size() <= 6 * 1024 * 1024)
                        // The buffer flagged END_OF_STREAM ends the loop after its bytes have been
                        // kept.
                        decoded = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        dec.releaseOutputBuffer(outIdx, false)
                    }
                }

                dec.stop()
                dec.release()
                openDecoder = null

                // Accepts 8000 to 48000 Hz and mono or stereo; e.g. 44100 Hz stereo passes, while
                // 6-channel audio fails.
                require(
                    sampleRate in 8000..<48001 &&
                            channelCount in 1..<3,
                )
                val pcmBytes = pcm.toByteArray().let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN) }
                // Frames = bytes / 2 bytes per sample / channels; e.g. 1,764,000 bytes of 44.1 kHz
                // stereo give 441,000 frames, 10 s.
                val srcSamplesPerChannel = pcmBytes.remaining() / 2 / channelCount
                val maxSamplesPerChannel =
                    min(srcSamplesPerChannel, (durationUs * sampleRate / 1_000_000).toInt())
                // Also rejects PCM holding more than 31 seconds of frames at the final rate.
                require(maxSamplesPerChannel > 0 && srcSamplesPerChannel <= sampleRate * 31)

                // Downmix to mono
                val outPcmBytes = ByteBuffer.allocate(maxSamplesPerChannel * 2).order(ByteOrder.LITTLE_ENDIAN)
                // Reads interleaved little-endian samples. Stereo frames are averaged in Int so
                // the sum cannot overflow 16 bits, e.g. 30000 and 20000 give 25000.
                for (i in 0 until maxSamplesPerChannel) {
                    outPcmBytes.putShort(
                        if (channelCount == 1) {
                            pcmBytes.short
                        } else {
                            val left = pcmBytes.short.toInt()
                            val right = pcmBytes.short.toInt()
                            ((left + right) / 2).toShort()
                        },
                    )
                }

                // One channel at the source rate, AAC-LC at 48 kbit/s, with input chunks of up to
                // 16 KiB.
                val encFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    sampleRate,
                    1,
                ).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 48_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
                }
                // Only encoders with one of these two exact names qualify; if neither is listed
                // the call throws IllegalStateException with AAC_ENCODER_UNAVAILABLE.
                val encName = MediaCodecList(MediaCodecList.REGULAR_CODECS).run {
                    codecInfos.find { codecInfo ->
                        codecInfo.isEncoder && arrayOf(
                            "c2.android.aac.encoder",
                            "OMX.google.aac.encoder",
                        ).any(codecInfo.name::equals)
                    }?.name
                } ?: throw IllegalStateException("AAC_ENCODER_UNAVAILABLE")
                val enc = MediaCodec.createByCodecName(encName)
                openEncoder = enc
                enc.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                enc.start()

                val muxer = MediaMuxer(tmpOut.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                openMuxer = muxer
                var muxerTrack = -1

                // Append 6144 bytes of silence after the samples
                val inBuf = outPcmBytes.array() + ByteArray(6144)
                var inputOffset = 0
                var inputEos = false
                var outputEos = false
                var packets = 0
                var firstPtsUs = Long.MIN_VALUE
                var lastPtsUs = 0L
                while (!outputEos) {
                    check(System.nanoTime() < deadlineNs)

                    if (!inputEos) {
                        val idx = enc.dequeueInputBuffer(1_000)
                        if (idx >= 0) {
                            val buf = enc.getInputBuffer(idx)!!
                            buf.clear()
                            // n is the free space rounded down to whole 16-bit samples and limited
                            // to what is left. Timestamps follow the sample offset, e.g. offset
                            // 88,200 bytes at 44100 Hz is 44,100 samples, i.e. 1,000,000 µs.
                            val n = min(buf.remaining() / 2 * 2, inBuf.size - inputOffset)
                            // Once all of inBuf has been queued, the next free input buffer
                            // carries END_OF_STREAM with no data.
                            if (n == 0) {
                                enc.queueInputBuffer(idx, 0, 0, inputOffset / 2L * 1_000_000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEos = true
                            } else {
                                buf.put(inBuf, inputOffset, n)
                                enc.queueInputBuffer(idx, 0, n, inputOffset / 2L * 1_000_000L / sampleRate, 0)
                                inputOffset += n
                            }
                        }
                    }

                    val outIdx = enc.dequeueOutputBuffer(info, 1_000)
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The muxer can only start once the encoder reports its output format; a
                        // sample arriving before that trips the check below.
                        muxerTrack = muxer.addTrack(enc.outputFormat)
                        muxer.start()
                    } else if (outIdx >= 0) {
                        // Empty buffers and codec-config buffers are not written as samples, so
                        // packets counts only what reached the muxer.
                        if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            check(muxerTrack >= 0)
                            if (firstPtsUs == Long.MIN_VALUE) firstPtsUs = info.presentationTimeUs
                            lastPtsUs = info.presentationTimeUs
                            val outBuf = enc.getOutputBuffer(outIdx)!!
                            muxer.writeSampleData(muxerTrack, outBuf, info)
                            packets++
                        }
                        outputEos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        enc.releaseOutputBuffer(outIdx, false)
                    }
                }

                // Encoder first, then the muxer is stopped so the MP4 file is complete before it
                // is read back.
                enc.stop()
                enc.release()
                openEncoder = null
                muxer.stop()
                muxer.release()
                openMuxer = null

                // The finished MP4 goes to Mp4Utils.addGaplessTag with the kept frame count, rate
                // and packet count; the !! throws if it returns null.
                val data = Mp4Utils.addGaplessTag(tmpOut.readBytes(), maxSamplesPerChannel, sampleRate, packets)!!
                // The final payload must be between 1 byte and 1 MiB.
                require(data.size in 1..(1024 * 1024))
                return mapOf(
                    "data" to data,
                    "name" to "reminder.m4a",
                    "durationMs" to ((maxSamplesPerChannel * 1000L + sampleRate - 1) / sampleRate),
                    "sourceFrames" to srcSamplesPerChannel,
                    "keptFrames" to maxSamplesPerChannel,
                    "packets" to packets,
                    "firstPts" to firstPtsUs,
                    "lastPts" to lastPtsUs,
                )
            } catch (e: Throwable) {
                // Each release sits in its own try, so one failing release neither skips the
                // others nor replaces e.
                try {
                    openDecoder?.release()
                } catch (ignored: Throwable) {
                }
                try {
                    openEncoder?.release()
                } catch (ignored: Throwable) {
                }
                try {
                    openMuxer?.release()
                } catch (ignored: Throwable) {
                }
                throw e
            } finally {
                // Runs on success and failure alike: the extractor is released and both temp files
                // are removed.
                ex.release()
                tmpIn.delete()
                tmpOut.delete()
            }
        }
        // Reached only when type is neither IMAGE nor AUDIO.
        throw IllegalArgumentException("Failed requirement.")
    }

    @Throws(IOException::class)
    fun readExactly(stream: InputStream, length: Int): ByteArray {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = stream.read(bytes, offset, length - offset)
            if (read < 0) {
                throw IllegalStateException("Not enough bytes to read: $length")
            }
            offset += read
        }
        return bytes
    }

    @Throws(IOException::class)
    fun readCompressed(stream: FileInputStream, compressedLength: Int, uncompressedLength: Int): ByteArray {
        val inflater = Inflater()
        try {
            val result = ByteArray(uncompressedLength)
            val buffer = ByteArray(2048)
            var totalBytesRead = 0
            var totalBytesInflated = 0
            // Stops when the Inflater reaches the end of the zlib stream, asks for a preset
            // dictionary, or compressedLength bytes have been fed.
            while (!inflater.finished() && !inflater.needsDictionary() && totalBytesRead < compressedLength) {
                val read = stream.read(buffer)
                if (read < 0) {
                    throw IllegalStateException(
                        "Invalid zip data. Stream ended after $totalBytesRead bytes. Expected $compressedLength bytes",
                    )
                }
                inflater.setInput(buffer, 0, read)
                try {
                    // Each inflate writes after the bytes already produced and never past
                    // uncompressedLength.
                    totalBytesInflated += inflater.inflate(result, totalBytesInflated, uncompressedLength - totalBytesInflated)
                    totalBytesRead += read
                } catch (e: DataFormatException) {
                    // Corrupt data is rethrown as IllegalStateException carrying only the original
                    // message.
                    throw IllegalStateException(e.message)
                }
            }
            // Both checks must pass: every compressed byte consumed and the end of the zlib stream
            // reached; a dictionary request leaves finished false and fails the second.
            if (totalBytesRead != compressedLength) {
                throw IllegalStateException(
                    "Didn't read enough bytes during decompression. expected=$compressedLength actual=$totalBytesRead",
                )
            }
            if (!inflater.finished()) {
                throw IllegalStateException("Inflater did not finish")
            }
            return result
        } finally {
            // The Inflater holds native memory, freed here on every exit.
            inflater.end()
        }
    }

    /** Reads an unsigned little-endian integer of [numberOfBytes] bytes. */
    @Throws(IOException::class)
    fun readUInt(stream: InputStream, numberOfBytes: Int): Long {
        // Example: bytes 0x34, 0x12 with numberOfBytes 2 give 0x1234 = 4660; the 0xff mask keeps
        // bytes at or above 0x80 from sign-extending.
        val bytes = readExactly(stream, numberOfBytes)
        var value = 0L
        for (i in 0 until numberOfBytes) {
            value += (bytes[i].toInt() and 0xff).toLong() shl (i * 8)
        }
        return value
    }

    /**
     * Returns defaultValue when the property is missing or reading it throws SecurityException,
     * without range-checking defaultValue. A set value must parse as a Long within
     * minValue..maxValue inclusive, else IllegalStateException.
     */
    fun systemProp(propertyName: String, defaultValue: Long, minValue: Long, maxValue: Long): Long {
        var value: String? = null
        try {
            value = System.getProperty(propertyName)
        } catch (e: SecurityException) {
            // Treated as unset
        }
        if (value == null) {
            return defaultValue
        }
        // e.g. "abc" throws as unrecognized, and "12" with range 1..10 throws as out of range.
        val parsed = value.toLongOrNull()
            ?: throw IllegalStateException("System property '$propertyName' has unrecognized value '$value'")
        if (minValue > parsed || parsed > maxValue) {
            throw IllegalStateException(
                "System property '$propertyName' should be in range $minValue..$maxValue, but is '$parsed'",
            )
        }
        return parsed
    }

    /** Bit 8 of [defaultsMask] selects Int.MAX_VALUE as the upper bound. */
    fun systemPropInt(propertyName: String, defaultValue: Int, defaultsMask: Int): Int {
        return systemProp(
            propertyName,
            defaultValue.toLong(),
            1L,
            if ((defaultsMask and 8) != 0) Int.MAX_VALUE.toLong() else 2097150L,
        ).toInt()
    }

    /**
     * Converts a value into something JSONObject and JSONArray accept. Null becomes
     * JSONObject.NULL; JSON values, strings and boxed primitives pass through; collections and
     * arrays become JSONArray and maps become JSONObject, recursively; other java.* objects become
     * their toString. Anything else becomes null.
     */
    fun wrapJson(value: Any?): Any? {
        if (value == null) {
            return JSONObject.NULL
        }
        if (value is JSONArray) {
            return value
        }
        if (value is JSONObject) {
            return value
        }
        if (value == JSONObject.NULL) {
            return value
        }
        try {
            if (value is Collection<*>) {
                val array = JSONArray()
                for (item in value) {
                    array.put(wrapJson(item))
                }
                return array
            }
            // Primitive arrays are read through reflection, so int[] elements come back boxed and
            // pass the primitive check in the recursion.
            if (value.javaClass.isArray) {
                val array = JSONArray()
                val length = ReflectArray.getLength(value)
                for (i in 0 until length) {
                    array.put(wrapJson(ReflectArray.get(value, i)))
                }
                return array
            }
            if (value is Map<*, *>) {
                val obj = JSONObject()
                for ((key, entryValue) in value) {
                    // A non-String key throws ClassCastException, which the catch below turns into
                    // a null result for the whole map.
                    obj.put(key as String, wrapJson(entryValue))
                }
                return obj
            }
            if (value is Boolean || value is Byte || value is Char || value is Double ||
                value is Float || value is Int || value is Long || value is Short
            ) {
                return value
            }
            if (value is String) {
                return value
            }
            // If getPackage returns null, the NullPointerException is caught and the result is
            // null.
            if (value.javaClass.getPackage().name.startsWith("java.")) {
                return value.toString()
            }
        } catch (e: Exception) {
            // Unsupported values become null
        }
        return null
    }

    /** Writes [value] as an unsigned little-endian integer of [numberOfBytes] bytes. */
    @Throws(IOException::class)
    fun writeUInt(stream: OutputStream, value: Long, numberOfBytes: Int) {
        // Inverse of readUInt: 4660 in 2 bytes writes 0x34 then 0x12. Bits above numberOfBytes*8
        // are dropped, so 70000 in 2 bytes writes 4464.
        val bytes = ByteArray(numberOfBytes)
        for (i in 0 until numberOfBytes) {
            bytes[i] = ((value shr (i * 8)) and 0xffL).toByte()
        }
        stream.write(bytes)
    }

    @Throws(IOException::class)
    fun writeUInt16(stream: ByteArrayOutputStream, value: Int) {
        writeUInt(stream, value.toLong(), 2)
    }
}
