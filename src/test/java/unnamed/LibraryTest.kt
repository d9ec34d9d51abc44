/*
 * Checks the helpers on MediaCompressor and Mp4Utils, one area per test: compressed and
 * little-endian byte I/O, file reading and deletion, suppressed close failures, JSON wrapping,
 * system properties, version strings, collection-to-array copying, range checks, function arity,
 * coroutine contexts, stack-frame walking, window layout delivery and direct execution. Each test
 * feeds small hand-made inputs and asserts the exact result, exception type or message, so the
 * assertions record each helper's edge cases.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Used as a function reference in the arity test, so references are checked as well as lambdas.
 */
private fun sum(a: Int, b: Int) = a + b

class LibraryTest {
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own temporary
     * directory.
     */
    private val dir: File = Files.createTempDirectory("library").toFile()

    @Test
    fun deflatedBytesReadBackOnlyWithTheirExactLength() {
        val bytes = "hello hello hello hello".toByteArray()
        val file = File(dir, "z").apply { writeBytes(MediaCompressor.deflate(bytes)) }
        val length = file.length().toInt()
        assertArrayEquals(bytes, MediaCompressor.readCompressed(FileInputStream(file), length, bytes.size))
        assertThrows(IllegalStateException::class.java) { MediaCompressor.readCompressed(FileInputStream(file), length + 1, bytes.size) }
        // One byte more or one byte less than the written length both fail, so the length must
        // match exactly; it is not an upper bound.
        assertThrows(IllegalStateException::class.java) { MediaCompressor.readCompressed(FileInputStream(file), length - 1, bytes.size) }
    }

    @Test
    fun integersAreLittleEndianAndUnsigned() {
        // 0x34 then 0x12 reads as 0x1234: the first byte is the least significant.
        assertEquals(0x1234L, MediaCompressor.readUInt(ByteArrayInputStream(byteArrayOf(0x34, 0x12)), 2))
        // Four 0xFF bytes give 4294967295, not -1, so the value is read unsigned.
        assertEquals(4294967295L, MediaCompressor.readUInt(ByteArrayInputStream(ByteArray(4) { -1 }), 4))
        val out = ByteArrayOutputStream()
        // Only the low two bytes of 0x41234 are written (0x34, 0x12); the 0x4 above them is
        // dropped without error.
        MediaCompressor.writeUInt(out, 0x41234L, 2)
        MediaCompressor.writeUInt16(out, -1)
        assertArrayEquals(byteArrayOf(0x34, 0x12, -1, -1), out.toByteArray())
        val short = assertThrows(IllegalStateException::class.java) { MediaCompressor.readExactly(ByteArrayInputStream(ByteArray(3)), 4) }
        assertEquals("Not enough bytes to read: 4", short.message)
    }

    @Test
    fun filesAreReadAndDeletedBelowTheirDirectories() {
        val file = File(dir, "sub/a.txt").apply { parentFile!!.mkdirs(); writeText("héllo") }
        // writeText and toByteArray both use UTF-8, so the two-byte é comes back unchanged.
        assertArrayEquals("héllo".toByteArray(), Mp4Utils.readBytes(file))
        assertEquals("héllo", Mp4Utils.readText(file))
        // Deletion from the top removes files at any depth but, as the last assert shows, leaves
        // the directories in place.
        assertTrue(MediaCompressor.deleteFilesRecursively(dir))
        assertFalse(file.exists())
        assertTrue(file.parentFile!!.isDirectory)
    }

    @Test
    fun closeSuppressedKeepsTheFirstFailure() {
        val first = IOException("read failed")
        // The close failure is attached to the first exception as suppressed instead of being
        // thrown.
        Mp4Utils.closeSuppressed(Closeable { throw IOException("close failed") }, first)
        assertEquals("close failed", first.suppressed.single().message)
        // With no earlier failure the close exception is swallowed; the test passes only if this
        // call does not throw.
        Mp4Utils.closeSuppressed(Closeable { throw IOException("ignored") }, null)
    }

    @Test
    fun wrapJsonConvertsWhatJsonCanHold() {
        // A list and a primitive array both become JSON arrays, with the null list entry kept.
        val wrapped = MediaCompressor.wrapJson(mapOf("list" to listOf(1, null), "array" to intArrayOf(2), "flag" to true)) as JSONObject
        assertEquals("{\"list\":[1,null],\"array\":[2],\"flag\":true}", wrapped.toString())
        // Null becomes the JSONObject.NULL sentinel.
        assertSame(JSONObject.NULL, MediaCompressor.wrapJson(null))
        val array = JSONArray()
        // An existing JSONArray passes through as the same instance.
        assertSame(array, MediaCompressor.wrapJson(array))
        assertEquals(3.5, MediaCompressor.wrapJson(3.5))
        assertEquals("abc", MediaCompressor.wrapJson(StringBuilder("abc")))
        // Values with no JSON form give null rather than throwing: a map with a non-string key, a
        // Version, and an instance of a class loaded from the default package.
        assertNull(MediaCompressor.wrapJson(mapOf(1 to "a")))
        assertNull(MediaCompressor.wrapJson(Version(1, 2, 3, "")))
        assertNull(MediaCompressor.wrapJson(Class.forName("NoPackageValue").getDeclaredConstructor().newInstance()))
    }

    @Test
    fun systemPropertiesAreParsedWithinTheirRange() {
        val name = "library.test.prop"
        // An unset property yields the default, 7.
        assertEquals(7L, MediaCompressor.systemProp(name, 7, 1, 10))
        System.setProperty(name, "10")
        // 10 is accepted with a maximum of 10, so the bound is inclusive; the next line rejects it
        // against 9.
        assertEquals(10L, MediaCompressor.systemProp(name, 7, 1, 10))
        assertThrows(IllegalStateException::class.java) { MediaCompressor.systemProp(name, 7, 1, 9) }
        System.setProperty(name, "3000000")
        assertThrows(IllegalStateException::class.java) { MediaCompressor.systemPropInt(name, 7, 0) }
        assertEquals(3000000, MediaCompressor.systemPropInt(name, 7, 8))
        System.setProperty(name, "ten")
        assertEquals(
            "System property 'library.test.prop' has unrecognized value 'ten'",
            assertThrows(IllegalStateException::class.java) { MediaCompressor.systemPropInt(name, 7, 8) }.message,
        )
        // Cleared so the property does not leak into other tests in the same JVM.
        System.clearProperty(name)
    }

    @Test
    fun versionsNeedMajorMinorAndPatch() {
        assertEquals(Version(1, 2, 3, ""), Mp4Utils.parseVersion("1.2.3"))
        // Everything after the dash becomes the fourth field, dots included.
        assertEquals(Version(10, 0, 7, "beta.1"), Mp4Utils.parseVersion("10.0.7-beta.1"))
        // Each of these yields null rather than an error: null, blank text, two parts, a leading
        // 'v', and a dash with nothing after it.
        for (rejected in listOf(null, " ", "1.2", "v1.2.3", "1.2.3-")) assertNull(Mp4Utils.parseVersion(rejected))
        // A part too large for Int is not turned into null; it throws NumberFormatException.
        assertThrows(NumberFormatException::class.java) { Mp4Utils.parseVersion("99999999999.0.0") }
    }

    /** A collection whose size says [size] but whose iterator gives [elements]. */
    private fun lying(size: Int, vararg elements: Any) = object : AbstractCollection<Any>() {
        override val size = size

        override fun iterator() = elements.iterator()
    }

    @Test
    fun collectionsBecomeArraysAsTheirIteratorsSay() {
        with(MediaCompressor) {
            // Size says 2 but four elements come out and all four are kept, so the copy follows
            // the iterator, not size.
            assertArrayEquals(arrayOf(1, 2, 3, 4), lying(2, 1, 2, 3, 4).toObjectArray())
            // Size says 5 but only two elements exist; the result has length 2, with no trailing
            // nulls.
            assertArrayEquals(arrayOf(1, 2), lying(5, 1, 2).toObjectArray())
            // An empty collection returns the shared EMPTY_OBJECTS instance.
            assertSame(EMPTY_OBJECTS, emptyList<Any>().toObjectArray())

            val big = arrayOf<Any?>("x", "x", "x", "x")
            assertSame(big, listOf(1, 2).toTypedArray(big))
            // A target large enough is filled in place; index 2, right after the last element, is
            // set to null, and index 3 keeps 'x'.
            assertArrayEquals(arrayOf<Any?>(1, 2, null, "x"), big)
            val small = arrayOfNulls<String>(1) as Array<Any?>
            val grown = listOf("a", "b").toTypedArray(small)
            assertArrayEquals(arrayOf("a", "b"), grown)
            // A too-small target is replaced by a new array of exact length with the same String
            // component type.
            assertEquals(String::class.java, grown.javaClass.componentType)
            // Even an empty list nulls index 0 of the target.
            assertSame(big, emptyList<Any>().toTypedArray(big))
            assertNull(big[0])
            assertEquals(listOf("only"), singletonListOf("only"))
        }
    }

    @Test
    fun rangesAreCheckedAgainstTheSize() {
        // An end index equal to size is accepted.
        MediaCompressor.checkRangeIndexes(1, 5, 5)
        assertThrows(IndexOutOfBoundsException::class.java) { MediaCompressor.checkRangeIndexes(-1, 2, 5) }
        assertThrows(IndexOutOfBoundsException::class.java) { MediaCompressor.checkRangeIndexes(0, 6, 5) }
        // A start after the end throws IllegalArgumentException, unlike the two out-of-bounds
        // cases above it.
        assertThrows(IllegalArgumentException::class.java) { MediaCompressor.checkRangeIndexes(3, 2, 5) }
        Mp4Utils.checkToIndex(5, 5)
        val past = assertThrows(IndexOutOfBoundsException::class.java) { Mp4Utils.checkToIndex(6, 5) }
        assertEquals("toIndex (6) is greater than size (5).", past.message)
    }

    @Test
    fun functionsAreMatchedByArity() {
        val two: (Int, Int) -> Int = { a, b -> a + b }
        val three: (Int, Int, Int) -> Int = { a, b, c -> a + b + c }
        val lambdas = listOf({ 0 }, { a: Int -> a }, two, three)
        // Each lambda sits at the index equal to its arity, so it must match that arity and fail
        // one more.
        for ((arity, lambda) in lambdas.withIndex()) {
            assertTrue(Mp4Utils.isFunctionOfArity(arity, lambda))
            assertFalse(Mp4Utils.isFunctionOfArity(arity + 1, lambda))
        }
        assertTrue(Mp4Utils.isFunctionOfArity(2, ::sum))
        // An adapter built with arity 1 counts as a one-argument function.
        assertTrue(Mp4Utils.isFunctionOfArity(1, WindowLayoutAdapter(1, LayoutListener(), LayoutListener::class.java, "accept", "", 0)))
        assertFalse(Mp4Utils.isFunctionOfArity(0, "text"))
        Mp4Utils.checkFunctionType(2, ::sum)
        val failure = assertThrows(ClassCastException::class.java) { Mp4Utils.checkFunctionType(1, "text") }
        assertEquals("java.lang.String cannot be cast to kotlin.jvm.functions.Function1", failure.message)
        // No Mp4Utils frame appears in the trace, so the exception points straight at its caller.
        assertTrue(failure.stackTrace.none { it.className == Mp4Utils::class.java.name })
    }

    @Test
    fun contextsCombineWithoutMainDispatchers() {
        val main = MainDispatcherElement()
        // All three calls give ContextMarker, whether the main dispatcher element comes first,
        // second or not at all.
        assertEquals(ContextMarker, MediaCompressor.intersect(EmptyCoroutineContext, ContextMarker, false))
        assertEquals(ContextMarker, MediaCompressor.intersect(ContextMarker, main, false))
        assertEquals(ContextMarker, MediaCompressor.intersect(main, ContextMarker, true))

        val scope = CoroutineScopeFn { CoroutineContext("a", 1) }
        val merged = Mp4Utils.plusContext(scope, CoroutineContext("b", 2))
        // The merged context holds keys from both the scope's context and the added one.
        assertEquals(listOf(1, 2), listOf(merged.get("a"), merged.get("b")))
    }

    @Test
    fun drainChainWalksTheCallerFramesUnderTheMarker() {
        var reads = 0
        class StackFrame(val caller: CoroutineStackFrame?) : CoroutineStackFrame {
            override val callerFrame: CoroutineStackFrame?
                get() = caller.also { reads++ }

            override fun getStackTraceElement(): StackTraceElement? = null
        }
        val chain = StackFrame(StackFrame(StackFrame(null)))
        val continuation = object : kotlin.coroutines.Continuation<Unit>, CoroutineStackFrame by chain {
            override val context = EmptyCoroutineContext

            override fun resumeWith(result: Result<Unit>) = Unit
        }
        MediaCompressor.drainChain(continuation, EmptyCoroutineContext)
        // With an empty context the chain is not walked at all.
        assertEquals(0, reads)
        MediaCompressor.drainChain(continuation, ContextMarker)
        // With ContextMarker the reads reach 3, one for each frame in the chain, the last
        // returning null.
        assertEquals(3, reads)
    }

    @Test
    fun windowLayoutReachesTheViewAndTheListeners() {
        val view = ArrayList<WindowLayoutSnapshot>()
        val listened = ArrayList<WindowLayoutSnapshot>()
        val listener = LayoutListener()
        // Consumer type 0 wraps a DisplayFeatureHost, the view; type 1 wraps a LayoutInfoListener.
        listener.addListener(WindowLayoutConsumer(0, DisplayFeatureHost { view.add(it) }))
        listener.addListener(WindowLayoutConsumer(1, LayoutInfoListener { listened.add(it) }))
        val adapter = WindowLayoutAdapter(1, listener, LayoutListener::class.java, "accept", "", 0)
        // One call with the extension's layout info returns Unit and gives each registered
        // consumer an equal snapshot.
        assertSame(Unit, adapter.invoke(androidx.window.extensions.layout.WindowLayoutInfo(listOf("fold", "hinge"))))
        val expected = WindowLayoutSnapshot(listOf("fold", "hinge"))
        assertEquals(listOf(expected), view)
        assertEquals(listOf(expected), listened)
        assertEquals(expected.hashCode(), view[0].hashCode())
        // Equality follows the feature list, so a shorter list is not equal.
        assertFalse(expected == WindowLayoutSnapshot(listOf("fold")))
        assertEquals("WindowLayoutInfo{ DisplayFeatures[fold, hinge] }", expected.toString())
        // The type number, not the listener's class, decides the cast: type 0 given a
        // LayoutInfoListener throws ClassCastException.
        assertThrows(ClassCastException::class.java) { WindowLayoutConsumer(0, LayoutInfoListener { }).accept(expected) }
    }

    @Test
    fun directExecutorRunsOnTheCallersThread() {
        var ranOn: Thread? = null
        DirectExecutor().execute { ranOn = Thread.currentThread() }
        // The task ran before execute returned, on the test's own thread.
        assertSame(Thread.currentThread(), ranOn)
    }
}
