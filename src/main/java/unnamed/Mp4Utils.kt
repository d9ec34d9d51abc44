/*
 * Rewrites an MP4 byte array for gapless playback, alongside static helpers for reading files,
 * registering Flutter plugins and resuming coroutines. addGaplessTag walks atoms with parseAtoms,
 * patches the durations in moov's mvhd and each trak's tkhd, builds an udta/meta/ilst iTunSMPB
 * entry with buildBox, then renames the old moov to free and appends the rebuilt one. readBytes
 * and readText load a whole file and close it through closeSuppressed on failure. intercepted
 * caches a continuation's dispatcher wrapper, and dispatchResume and resumeWithValue either
 * dispatch that wrapper, queue it on the thread's unconfined event loop, or resume it in place
 * inside its thread context.
 */
package unnamed

import android.util.Log
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.Arrays
import java.util.NoSuchElementException
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

/**
 * Instances only supply setRunning and setLooping; every helper lives in the companion and needs
 * no instance.
 */
abstract class Mp4Utils {

    abstract fun setRunning(running: Boolean)

    abstract fun setLooping(looping: Boolean)

    companion object {
        // @JvmField makes each companion value a plain static field of Mp4Utils for Java callers;
        // holder is the only one that can be reassigned, and it starts null.
        @JvmField
        var holder: Holder? = null

        @JvmField
        val PLACEHOLDER: Placeholder = Placeholder()

        @JvmField
        val UNDEFINED: NamedSymbol = NamedSymbol("UNDEFINED", 3)

        @JvmField
        val REUSABLE_CLAIMED: NamedSymbol = NamedSymbol("REUSABLE_CLAIMED", 3)

        @JvmField
        val EMPTY_HOLDER: Holder = Holder(null, null, null)

        @JvmField
        val BYTES_015 = byteArrayOf(48, 49, 53, 0)

        @JvmField
        val BYTES_010 = byteArrayOf(48, 49, 48, 0)

        @JvmField
        val BYTES_009 = byteArrayOf(48, 48, 57, 0)

        @JvmField
        val BYTES_005 = byteArrayOf(48, 48, 53, 0)

        @JvmField
        val BYTES_001 = byteArrayOf(48, 48, 49, 0)

        @JvmField
        val METADATA_BYTES_001 = byteArrayOf(48, 48, 49, 0)

        @JvmField
        val METADATA_BYTES_002 = byteArrayOf(48, 48, 50, 0)

        // The size field counts the 8-byte header and is written big-endian, ByteBuffer's default
        // order. The type follows in ISO-8859-1, then the content; for example "free" with 4
        // content bytes yields 12 bytes beginning 00 00 00 0C. The type must encode to exactly
        // four bytes, since a longer one overflows the buffer and a shorter one shifts the
        // content.
        @JvmStatic
        fun buildBox(type: String, content: ByteArray): ByteArray {
            return ByteBuffer.allocate(8 + content.size).putInt((8 + content.size))
                .put(type.toByteArray(Charsets.ISO_8859_1)).put(content).array()
        }

        // Hand-written suspend state machine: label 0 checks that the caller runs in
        // producerScope's job, registers a close handler and suspends. Label 1 is the re-entry
        // once the CancellableContinuation given to invokeOnClose is resumed. After the job check,
        // both the normal path and thrown failures reach block.release(), so the cleanup runs
        // whether the wait ends normally or fails.
        @JvmStatic
        fun awaitClose(
            producerScope: ProducerScope,
            function0: Closeable2,
            continuation: ContinuationImpl
        ): Any? {
            // Reuse the caller's state holder when it is being resumed, else start a new one
            val machine: AwaitCloseContinuation =
                if (continuation is AwaitCloseContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
                    // A set sign bit marks re-entry of this same machine; subtracting
                    // Int.MIN_VALUE clears it so the when below sees the plain label 0 or 1.
                    continuation.label -= Int.MIN_VALUE
                    continuation
                } else {
                    AwaitCloseContinuation(continuation)
                }
            var block: Closeable2 = function0
            val result: Any? = machine.result
            when (machine.label) {
                0 -> {
                    CoreUtils.throwOnFailure(result)
                    // The job in the machine's context must be producerScope itself; otherwise
                    // Failures.stateError is called and nothing is registered or released.
                    if (machine.context.get(ContextKeys.JOB) !== producerScope) {
                        Failures.stateError("awaitClose() can only be invoked from the producer context")
                        return null
                    }
                    val outcome: Any? = try {
                        // block and the new label are saved before suspending because the local
                        // variables are gone when the machine re-enters at label 1.
                        machine.savedBlock = block
                        machine.label = 1
                        val cancellable = CancellableContinuation(intercepted(machine), 1)
                        cancellable.initCancellability()
                        // The close handler receives the cancellable continuation, which wraps the
                        // dispatcher-intercepted machine, so resuming it re-enters this function
                        // with label 1.
                        producerScope.invokeOnClose(CloseHandler(cancellable))
                        cancellable.getResult()
                    } catch (e: Throwable) {
                        block.release()
                        throw e
                    }
                    // Any result other than COROUTINE_SUSPENDED means the wait completed without
                    // suspending, so control falls through to the release at the end.
                    if (outcome === CoroutineMarker.COROUTINE_SUSPENDED) {
                        return outcome
                    }
                }
                1 -> {
                    // On re-entry the saved block is restored, and a failure result, e.g. from a
                    // cancelled wait, is rethrown only after release.
                    block = machine.savedBlock
                    try {
                        CoreUtils.throwOnFailure(result)
                    } catch (e: Throwable) {
                        block.release()
                        throw e
                    }
                }
                else -> {
                    Failures.stateError("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
            }
            block.release()
            return Unit
        }

        // position is the required arity; null and any function whose arity matches pass.
        // Otherwise, e.g. position 2 with a one-argument lambda, a ClassCastException reading
        // "<class> cannot be cast to kotlin.jvm.functions.Function2" goes through
        // ContextUtils.sanitize with this class's name and is then thrown.
        @JvmStatic
        fun checkFunctionType(position: Int, any: Any?) {
            // A null value passes, as a cast of null to a nullable function type does.
            if (any == null || isFunctionOfArity(
                    position,
                    any
                )
            ) {
                return
            }
            val index: String =
                "kotlin.jvm.functions.Function$position"
            val str: String = any!!.javaClass.name
            val e: ClassCastException =
                ClassCastException(
                    StringBuilder(str)
                        .append(" cannot be cast to ")
                        .append(index)
                        .toString()
                )
            ContextUtils.sanitize(
                e,
                Mp4Utils::class.java
                    .name
            )
            throw e
        }

        // Reads consecutive sibling atoms in bytes[start, end). Each Mp4Atom records its absolute
        // index in bytes, not an offset from start. E.g. with start 0, end 40 and atoms sized 24
        // and 16, it returns atoms at 0 and 24 and stops at 40. The range must be covered exactly:
        // a bad size or leftover bytes take the Failures path and null is returned.
        @JvmStatic
        fun parseAtoms(
            bytes: ByteArray,
            start: Int,
            end: Int
        ): ArrayList<Mp4Atom>? {
            var position: Int = start
            val result: ArrayList<Mp4Atom> =
                ArrayList<Mp4Atom>()
            while (position + 8 <= end) {
                // The 32-bit size is read big-endian and masked to stay unsigned, so a value such
                // as 0x80000000 becomes 2147483648 rather than negative.
                var size: Long =
                    (ByteBuffer.wrap(bytes, position, 4)
                        .order(ByteOrder.BIG_ENDIAN)
                        .getInt().toLong() and 4294967295L)
                // A size of 1 means a 64-bit size follows the type
                val headerSize = if (size == 1L) 16 else 8
                // Size 0 means the atom runs to the end of the range; size 1 reads the 64-bit size
                // stored right after the type.
                if (size == 0L) {
                    size = (end - position).toLong()
                } else if (size == 1L) {
                    size = ByteBuffer.wrap(bytes, position + 8, 8).getLong()
                }
                // A size smaller than its own header, or one reaching past end, would make
                // position stall or overrun, so parsing stops here.
                if (size < headerSize || size > end - position) {
                    Failures.requirementFailed("Failed requirement.")
                    return null
                }
                result.add(
                    Mp4Atom(
                        position,
                        size.toInt(),
                        headerSize,
                        String(bytes, position + 4, 4, Charsets.ISO_8859_1)
                    )
                )
                // size fits in Int here because the check above bounds it by end - position.
                position += size.toInt()
            }
            // Fewer than 8 trailing bytes end the loop without reaching end and are treated as
            // malformed.
            if (position == end) {
                return result
            }
            Failures.requirementFailed("Failed requirement.")
            return null
        }

        // A failure from close is attached as suppressed to e instead of being thrown, so the
        // original exception stays the one that propagates.
        @JvmStatic
        fun closeSuppressed(c: Closeable, e: Throwable?) {
            try {
                c.close()
            } catch (closeException: Throwable) {
                CoreUtils.addSuppressed(e, closeException)
            }
        }

        // toIndex is exclusive, so a value equal to size passes; only a larger value goes to
        // Failures.indexError.
        @JvmStatic
        fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex <= size) {
                return
            }
            Failures.indexError("toIndex (", toIndex, ") is greater than size (", size, ").")
        }

        // length is the real sample count and segment the number of 1024-sample frames; after 2048
        // samples of encoder delay, the leftover padding must be 0 to 2048. The duration written
        // into mvhd and every tkhd is timescale * length / bitrateKbps in the movie's timescale. A
        // missing or repeated moov, mvhd or tkhd stops the rewrite.
        @JvmStatic
        fun addGaplessTag(bytes: ByteArray, length: Int, bitrateKbps: Int, segment: Int): ByteArray? {
            val totalSamples = length.toLong()
            // Padding left over after the 2048 samples of encoder delay and the real samples
            val padding = segment * 1024L - totalSamples - 2048L
            // E.g. segment 100 and length 100000 give 102400 - 100000 - 2048 = 352 padding
            // samples, inside the accepted range.
            if (0L <= padding && padding < 2049L) {
                // Create udta/meta/ilst for iTunSMPB (hex gap)
                val gaplessValue = String.format(
                    " %08X %08X %08X %016X",
                    0, 2048, padding, totalSamples
                )
                val itunSMPB = buildBox(
                    "name",
                    ByteArrays.concat(
                        ByteArray(4),
                        "iTunSMPB".toByteArray(Charsets.UTF_8)
                    )
                )
                val com = buildBox(
                    "mean",
                    ByteArrays.concat(
                        ByteArray(4),
                        "com.apple.iTunes".toByteArray(Charsets.UTF_8)
                    )
                )
                val data = buildBox(
                    "data",
                    ByteArrays.concat(
                        byteArrayOf(0, 0, 0, 1, 0, 0, 0, 0),
                        gaplessValue.toByteArray(Charsets.UTF_8)
                    )
                )

                // The "----" freeform item holds mean, name and data in that order inside ilst.
                val ilst = buildBox("ilst", buildBox("----", ByteArrays.concat(ByteArrays.concat(com, itunSMPB), data)))
                // hdlr content is 8 zero bytes, the handler type mdir and 13 zero bytes; meta
                // below adds 4 zero version/flags bytes before it.
                val hdlr = buildBox("hdlr", ByteArrays.concat(ByteArrays.concat(ByteArray(8), "mdir".toByteArray(Charsets.UTF_8)), ByteArray(13)))
                val udta = buildBox("udta", buildBox("meta", ByteArrays.concat(ByteArrays.concat(ByteArray(4), hdlr), ilst)))

                // The top-level atoms must cover the whole file, and exactly one moov is required.
                val atoms: ArrayList<Mp4Atom> = parseAtoms(bytes, 0, bytes.size)!!
                var moovAtom: Mp4Atom? = null
                var foundMoov = false
                for (atom in atoms) {
                    if (atom.type == "moov") {
                        if (foundMoov) {
                            Failures.requirementFailed("Collection contains more than one matching element.")
                            return null
                        }
                        foundMoov = true
                        moovAtom = atom
                    }
                }
                if (!foundMoov) {
                    throw NoSuchElementException("Collection contains no element matching the predicate.")
                }
                val moov = moovAtom as Mp4Atom
                val moovEnd = moov.start + moov.size
                checkToIndex(moovEnd, bytes.size)
                // Only moov's children are copied, so every child position from here on indexes
                // moovBytes rather than bytes.
                val moovBytes: ByteArray = Arrays.copyOfRange(bytes, moov.start + moov.headerSize, moovEnd)

                val moovChildren: ArrayList<Mp4Atom> = parseAtoms(moovBytes, 0, moovBytes.size)!!
                var foundMvhd: Mp4Atom? = null
                var hasMvhd = false
                for (atom in moovChildren) {
                    if (atom.type == "mvhd") {
                        if (hasMvhd) {
                            Failures.requirementFailed("Collection contains more than one matching element.")
                            return null
                        }
                        hasMvhd = true
                        foundMvhd = atom
                    }
                }
                if (!hasMvhd) {
                    throw NoSuchElementException("Collection contains no element matching the predicate.")
                }
                val mvhdAtom = foundMvhd as Mp4Atom

                // Parse mvhd version and timescale
                val isV1 = moovBytes[mvhdAtom.start + 8] == 1.toByte()
                // The offsets assume 8-byte atom headers: the version byte is at start + 8, and
                // the timescale sits at start + 20 for version 0 or start + 28 for version 1,
                // after the 4- or 8-byte creation and modification times. E.g. timescale 1000,
                // length 441000 and bitrateKbps 44100 make gaplessSamples 10000.
                val timescale: Int = ByteBuffer.wrap(moovBytes, mvhdAtom.start + if (isV1) 28 else 20, 4)
                    .order(ByteOrder.BIG_ENDIAN)
                    .getInt()

                // Duration in timescale units
                val gaplessSamples = timescale * totalSamples / bitrateKbps

                // Move to duration field
                if (isV1) {
                    // Version 1 holds the duration in 8 bytes at start + 32, and version 0 in 4
                    // bytes at start + 24. ByteBuffer writes big-endian in both cases, and toInt
                    // keeps only the low 32 bits.
                    ByteBuffer.wrap(moovBytes, mvhdAtom.start + 32, 8).putLong(gaplessSamples)
                } else {
                    ByteBuffer.wrap(moovBytes, mvhdAtom.start + 24, 4)
                        .order(ByteOrder.BIG_ENDIAN)
                        .putInt(gaplessSamples.toInt())
                }

                // Patch all track tkhd atoms (same duration)
                val traks: List<Mp4Atom> = moovChildren.filter { it.type == "trak" }
                // Each trak's children are parsed inside its own bounds within moovBytes, so its
                // tkhd start also indexes moovBytes directly; every trak needs exactly one tkhd.
                for (traksit: Mp4Atom in traks) {
                    val trakChildren: ArrayList<Mp4Atom> = parseAtoms(
                        moovBytes, traksit.start + traksit.headerSize,
                        traksit.start + traksit.size
                    )!!
                    var tkhd: Mp4Atom? = null
                    var foundTkhd = false
                    for (atom in trakChildren) {
                        if (atom.type == "tkhd") {
                            if (foundTkhd) {
                                Failures.requirementFailed("Collection contains more than one matching element.")
                                return null
                            }
                            tkhd = atom
                            foundTkhd = true
                        }
                    }
                    if (!foundTkhd) {
                        throw NoSuchElementException("Collection contains no element matching the predicate.")
                    }
                    val tkhdStart = (tkhd as Mp4Atom).start
                    // tkhd has an extra track ID and reserved word before its duration, which
                    // moves the field to start + 28 for version 0 and start + 36 for version 1.
                    if (moovBytes[tkhdStart + 8] == 1.toByte()) {
                        ByteBuffer.wrap(moovBytes, tkhdStart + 36, 8).putLong(gaplessSamples)
                    } else {
                        ByteBuffer.wrap(moovBytes, tkhdStart + 28, 4)
                            .order(ByteOrder.BIG_ENDIAN)
                            .putInt(gaplessSamples.toInt())
                    }
                }

                // Turn the old moov into a free atom and append a new moov that ends with udta
                val output = bytes.copyOf(bytes.size)
                val free = "free".toByteArray(Charsets.UTF_8)
                // Renaming the old moov's type to free keeps its bytes in place, so the media data
                // and any chunk offsets pointing into it do not move; players skip the free atom.
                System.arraycopy(free, 0, output, moov.start + 4, free.size)
                // The new moov is appended at the end, and its size is 8 plus the patched children
                // plus udta.
                return ByteArrays.concat(output, buildBox("moov", ByteArrays.concat(moovBytes, udta)))
            }
            // Padding below 0 or above 2048 is rejected before the file is parsed.
            Failures.requirementFailed("Failed requirement.")
            return null
        }

        // The CLOSED sentinel is reported through Failures.stateError; anything else is cast to
        // Segment, which fails for null or any other type.
        @JvmStatic
        fun unwrapSegment(obj: Any?): Segment? {
            if (obj !== CoreUtils.CLOSED) {
                return obj as Segment
            }
            Failures.stateError("Does not contain segment")
            return null
        }

        // Returns the continuation wrapped for its context's dispatcher and caches it on the
        // ContinuationImpl, so repeated calls give the same wrapper. With no interceptor in the
        // context, the ContinuationImpl itself is cached. Continuations of any other class are
        // returned unchanged.
        @JvmStatic
        fun intercepted(
            result: Continuation
        ): Continuation {
            val impl: ContinuationImpl = result as? ContinuationImpl ?: return result
            val cached: Continuation? = impl.intercepted
            if (cached == null) {
                val d: CoroutineContext = impl.context
                val w: CoroutineDispatcher? =
                    d.get(ContextKeys.INTERCEPTOR) as CoroutineDispatcher?
                val wrapped: Continuation =
                    if (w != null) DispatchedContinuation(w, impl) else impl
                impl.intercepted = wrapped
                return wrapped
            }
            return cached
        }

        // This is an identity check against the CLOSED sentinel, so an equal but distinct object
        // does not count as closed.
        @JvmStatic
        fun isClosed(obj: Any?): Boolean {
            return obj === CoreUtils.CLOSED
        }

        // FunctionBase is tried first and reports its declared arity, which covers lambdas of any
        // arity. Other objects are matched by the Function0 to Function3 interfaces only, and
        // anything else yields -1.
        @JvmStatic
        fun isFunctionOfArity(
            i: Int,
            obj: Any?
        ): Boolean {
            return obj is Function<*> && (when (obj) {
                is kotlin.jvm.internal.FunctionBase<*> -> obj.arity
                is Function0<*> -> 0
                is Function1<*, *> -> 1
                is Function2<*, *, *> -> 2
                is Function3<*, *, *, *> -> 3
                else -> -1
            }) == i
        }

        // Accepts only a whole-string major.minor.patch with an optional -suffix: "1.2.3-beta"
        // gives 1, 2, 3 and "beta", and "1.2.3" gives an empty suffix. "1.2", " 1.2.3" and null
        // all give null. A number component too large for Int makes toInt throw
        // NumberFormatException.
        @JvmStatic
        fun parseVersion(input: String?): Version? {
            // Regular expression to match major.minor.patch[-suffix]
            if (input == null || input.isBlank()) return null

            val regex = "(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?"
            val pattern = Pattern.compile(regex)
            val matcher = pattern.matcher(input)

            if (matcher.matches()) {
                return Version(
                    matcher.group(1)?.toInt() ?: return null,
                    matcher.group(2)?.toInt() ?: return null,
                    matcher.group(3)?.toInt() ?: return null,
                    matcher.group(4) ?: ""
                )
            }

            return null
        }

        @JvmStatic
        fun plusContext(
            coroutineScopeFn: CoroutineScopeFn,
            coroutineContext: CoroutineContext
        ): CoroutineContext {
            return ContextUtils.plus(coroutineScopeFn, coroutineContext)
        }

        // Loads the whole file. The length read up front only sizes the first buffer: a file that
        // shrank is cut to the bytes read, and one that grew has its extra bytes appended. The
        // stream is closed on success; on any failure it is closed through closeSuppressed before
        // the error is rethrown.
        @JvmStatic
        @Throws(IOException::class)
        fun readBytes(file: File): ByteArray {
            val fileInputStream = FileInputStream(file)
            val bytes: ByteArray = try {
                val length: Long = file.length()
                var arrayList: ByteArray
                // An array holds at most Int.MAX_VALUE bytes, so larger files fail at once.
                if (length > 2147483647L) {
                    throw OutOfMemoryError("File ".plus(file).plus(" is too big (").plus(length)
                        .plus(" bytes) to fit in memory."))
                }
                val size = length.toInt()
                arrayList = ByteArray(size)
                var remaining = size
                var off = 0
                while (remaining > 0) {
                    val len = fileInputStream.read(arrayList, off, remaining)
                    // read may return fewer bytes than asked, so the loop advances off until the
                    // expected size is filled or the stream ends.
                    if (len < 0) {
                        break
                    } else {
                        remaining -= len
                        off += len
                    }
                }
                // E.g. length 10 but only 4 bytes left at read time: remaining is 6, and the
                // result is cut to 4 bytes.
                if (remaining > 0) {
                    arrayList = arrayList.copyOf(off)
                } else {
                    // The file grew since its length was read: collect the rest
                    val byteToPrepend = fileInputStream.read()
                    // Reading one byte probes for growth without allocating; -1 means the file was
                    // exactly size bytes.
                    if (byteToPrepend != -1) {
                        // 8193 holds the probed byte plus one full 8192-byte chunk before the
                        // builder grows.
                        val builder = ByteBuilder(8193)
                        builder.write(byteToPrepend)
                        val buffer = ByteArray(8192)
                        var read = fileInputStream.read(buffer)
                        while (read >= 0) {
                            builder.write(buffer, 0, read)
                            read = fileInputStream.read(buffer)
                        }
                        val newSize = builder.size() + size
                        // A negative sum means size plus the extra bytes overflowed Int.
                        if (newSize < 0) {
                            throw OutOfMemoryError("File ".plus(file).plus(" is too big to fit in memory."))
                        }
                        val extra = builder.getBuffer()
                        arrayList = arrayList.copyOf(newSize)
                        // Only builder.size() bytes are copied, since its buffer may be longer
                        // than its content.
                        System.arraycopy(extra, 0, arrayList, size, builder.size())
                    }
                }
                arrayList
            } catch (throwable: Throwable) {
                closeSuppressed(fileInputStream, throwable)
                throw throwable
            }
            fileInputStream.close()
            return bytes
        }

        // Decodes the whole file as UTF-8 in 8192-char chunks. Closing the reader also closes the
        // FileInputStream under it, and on failure the reader is closed through closeSuppressed
        // before the error is rethrown.
        @JvmStatic
        @Throws(IOException::class)
        fun readText(file: File): String {
            val inputStreamReader: InputStreamReader =
                InputStreamReader(
                    FileInputStream(
                        file
                    ),
                    Charsets.UTF_8
                )
            val stringWriter2: String = try {
                val stringWriter: StringWriter =
                    StringWriter()
                val cArr: CharArray = CharArray(8192)
                var i: Int =
                    inputStreamReader.read(cArr)
                while (i >= 0) {
                    stringWriter.write(cArr, 0, i)
                    i = inputStreamReader.read(cArr)
                }
                stringWriter.toString()
            } catch (throwable: Throwable) {
                closeSuppressed(inputStreamReader, throwable)
                throw throwable
            }
            inputStreamReader.close()
            return stringWriter2
        }

        // Calls the static GeneratedPluginRegistrant.registerWith(FlutterEngine) by reflection,
        // hence the null receiver. Any Exception, such as a missing method or one thrown inside
        // it, is logged under the GeneratedPluginsRegister tag and not rethrown, so the caller
        // continues without those plugins.
        @JvmStatic
        fun registerPlugins(engine: FlutterEngine) {
            try {
                GeneratedPluginRegistrant::class.java
                    .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                    .invoke(null as Any?, engine)
            } catch (e: Exception) {
                Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ($engine) but could not find or invoke the GeneratedPluginRegistrant.",
                )
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }

        // Resumes continuation with the state taken from continuationCompat: an exceptional result
        // becomes a FailureResult, and otherwise the successful value is passed. When undispatched
        // is true, continuation must be a DispatchedContinuation, and its inner continuation runs
        // on the current thread inside its thread context. Otherwise resumeWith on continuation
        // decides where it runs.
        @JvmStatic
        fun dispatchResume(
            continuationCompat: CancellableContinuation,
            continuation: Continuation,
            undispatched: Boolean
        ) {
            val takeState: Any? = continuationCompat.takeState()
            val exceptionalResult: Throwable? =
                continuationCompat.getExceptionalResult(takeState)
            val result: Any? =
                if (exceptionalResult != null) FailureResult(
                    exceptionalResult
                ) else continuationCompat.getSuccessfulResult(takeState)
            if (undispatched) {
                // Resume in the current thread with the continuation's thread context
                val dispatched = continuation as DispatchedContinuation
                val target: ContinuationImpl = dispatched.continuation
                val countOrElement: Any? = dispatched.countOrElement
                val context: CoroutineContext = target.context
                val oldValue: Any? =
                    ContextUtils.updateThreadContext(context, countOrElement)
                // NO_THREAD_CONTEXT means no thread-context element was installed; for any other
                // value, UndispatchedSupport.updateCompletion is told about the context.
                if (oldValue !== ContextUtils.NO_THREAD_CONTEXT) {
                    UndispatchedSupport.updateCompletion(target, context)
                }
                try {
                    target.resumeWith(result)
                } finally {
                    // The previous thread context is restored in finally, so a throwing resume
                    // does not leave this thread with the coroutine's context.
                    ContextUtils.restoreThreadContext(context, oldValue)
                }
                return
            }
            continuation.resumeWith(result)
        }

        // Resumes with result, running a DispatchedContinuation in place when its dispatcher does
        // not need to dispatch. A failure result becomes an ExceptionalResult state, and other
        // continuations just get resumeWith.
        @JvmStatic
        fun resumeWithValue(
            continuation: Continuation,
            result: Any?
        ) {
            if (continuation is DispatchedContinuation) {
                val ct: DispatchedContinuation = continuation
                val coroutineDispatcher: CoroutineDispatcher =
                    ct.dispatcher
                val target: ContinuationImpl = ct.continuation
                val context: CoroutineContext = target.context
                val exception: Throwable? = Results.exceptionOrNull(result)
                val state: Any? =
                    if (exception == null) result else ExceptionalResult(
                        exception,
                        false
                    )
                target.context
                // A dispatcher that needs to dispatch gets the state stored on the wrapper with
                // resumeMode 1 and runs it later; nothing resumes on this thread.
                if (coroutineDispatcher.isDispatchNeeded()) {
                    ct.state = state
                    ct.resumeMode = 1
                    coroutineDispatcher.dispatch(context, ct)
                    return
                }
                val eventLoop: EventLoop = ThreadLocalEventLoop.eventLoop()
                // 4294967296 is 1 shl 32; use counts below it take the branch that runs the
                // continuation now.
                if (eventLoop.useCount >= 4294967296L) {
                    // Already inside an unconfined loop: queue the continuation
                    ct.state = state
                    ct.resumeMode = 1
                    // The unconfined queue is created on first use, and the continuation is
                    // appended to its end so it runs after work already queued.
                    var mutableListOf: TaskQueue? = eventLoop.unconfinedQueue
                    if (mutableListOf == null) {
                        mutableListOf = TaskQueue()
                        eventLoop.unconfinedQueue =
                            mutableListOf
                    }
                    mutableListOf.addLast(ct)
                } else {
                    // The use count is raised before the resume and lowered on every exit path
                    // below, keeping it balanced across the call.
                    eventLoop.incrementUseCount(true)
                    try {
                        // A job that is no longer active turns the resume into a
                        // CancellationException: onCancellation gets the pending state, and the
                        // wrapper is resumed with that failure instead of result.
                        val job: Job? =
                            context.get(ContextKeys.JOB) as Job?
                        if (job != null && !job.isActive) {
                            val cancellationException: CancellationException =
                                job.getCancellationException()
                            ct.onCancellation(
                                state,
                                cancellationException
                            )
                            ct.resumeWith(
                                FailureResult(cancellationException)
                            )
                        } else {
                            val obj: Any? = ct.countOrElement
                            val updateThreadContext: Any? =
                                ContextUtils.updateThreadContext(
                                    context,
                                    obj
                                )
                            // The thread context is handled as in dispatchResume and restored in
                            // finally.
                            if (updateThreadContext !== ContextUtils.NO_THREAD_CONTEXT) {
                                UndispatchedSupport.updateCompletion(
                                    target,
                                    context
                                )
                            }
                            try {
                                target.resumeWith(
                                    result
                                )
                            } finally {
                                ContextUtils.restoreThreadContext(
                                    context,
                                    updateThreadContext
                                )
                            }
                        }
                        // Continuations queued during the resume above are drained before
                        // returning.
                        while (eventLoop.processUnconfinedEvent()) {
                        }
                    } catch (th: Throwable) {
                        // Any throwable goes to handleFatalException; if that throws too, the use
                        // count is lowered before rethrowing so it stays balanced.
                        try {
                            ct.handleFatalException(th, null)
                        } catch (fatal: Throwable) {
                            eventLoop.decrementUseCount()
                            throw fatal
                        }
                    }
                    eventLoop.decrementUseCount()
                }
                return
            }
            // Continuations that are not DispatchedContinuation are resumed directly on the
            // current thread.
            continuation.resumeWith(result)
        }
    }
}
