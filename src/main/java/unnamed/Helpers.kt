package unnamed

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.window.extensions.layout.WindowLayoutInfo
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext as KotlinContext

object ContextUtils {
    /** What updateThreadContext returns when the thread had no coroutine context installed. */
    @JvmField
    val NO_THREAD_CONTEXT = NamedSymbol("NO_THREAD_CONTEXT", 0)

    private val threadContext = ThreadLocal<CoroutineContext?>()

    @JvmStatic
    fun areEqual(first: Any?, second: Any?): Boolean = first == second

    /** Drops the frames of [className] from the stack trace of [e]. */
    @JvmStatic
    fun <T : Throwable> sanitize(e: T, className: String): T {
        e.stackTrace = e.stackTrace.filter { it.className != className }.toTypedArray()
        return e
    }

    @JvmStatic
    fun plus(scope: CoroutineScopeFn, context: CoroutineContext): CoroutineContext = scope.getContext().plus(context)

    /** What a resume installs on its thread: the context itself, captured once. */
    @JvmStatic
    fun contextElements(context: CoroutineContext): Any = context

    /** Installs the context on this thread and returns the one it replaces. */
    @JvmStatic
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
        val previous = threadContext.get()
        threadContext.set(countOrElement as CoroutineContext? ?: context)
        return previous ?: NO_THREAD_CONTEXT
    }

    @JvmStatic
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        threadContext.set(if (oldState === NO_THREAD_CONTEXT) null else oldState as CoroutineContext?)
    }
}

object CoreUtils {
    @JvmField
    val CLOSED = NamedSymbol("CLOSED", 3)

    /** Rethrows the exception of a failed result. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is FailureResult) throw result.exception
    }

    @JvmStatic
    fun addSuppressed(e: Throwable?, suppressed: Throwable) {
        if (e != null && e !== suppressed) e.addSuppressed(suppressed)
    }
}

object Failures {
    @JvmStatic
    fun stateError(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun requirementFailed(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun indexError(vararg parts: Any?): Nothing = throw IndexOutOfBoundsException(parts.joinToString(""))
}

object Checks {
    @JvmStatic
    fun fail(message: String, value: Any?): Nothing = throw IllegalStateException(message + value)
}

object ByteArrays {
    @JvmStatic
    fun concat(first: ByteArray, second: ByteArray): ByteArray = first + second
}

/** A byte stream that shows its buffer. */
class ByteBuilder(size: Int) : ByteArrayOutputStream(size) {
    fun getBuffer(): ByteArray = buf
}

/** A unique marker that prints its name. */
class NamedSymbol(@JvmField val name: String, @JvmField val kind: Int) {
    override fun toString(): String = name
}

data class Version(val major: Int, val minor: Int, val patch: Int, val suffix: String)

data class Mp4Atom(val start: Int, val size: Int, val headerSize: Int, val type: String)

class Holder(@JvmField val a: Any?, @JvmField val b: Any?, @JvmField val c: Any?)

class Placeholder

class OrderTag(@JvmField val order: Int)

class ClassNameRef(@JvmField val className: String)

class IntTag(@JvmField val value: Int)

interface WindowState

interface WriteCallback

interface Callback

interface ParentRegistry

interface ChannelSink

object DefaultFallback

object DefaultStrategy

object StaticState {
    @JvmField
    var counter = 0
}

fun interface ClassSupplier {
    fun get(): Class<*>
}

object Logger {
    @JvmStatic
    fun report(message: String, value: Any?) {
        Log.e("Logger", message + value)
    }
}

/** A context element that is its own key. */
object ContextMarker : KotlinContext.Element, KotlinContext.Key<ContextMarker> {
    override val key: KotlinContext.Key<*>
        get() = this
}

/** The element of a main-thread dispatcher. */
open class MainDispatcherElement : AbstractCoroutineContextElement(MainDispatcherElement) {
    companion object Key : KotlinContext.Key<MainDispatcherElement>
}

/** Computes an activity's window metrics. */
class WindowMetricsProvider

/** Builds the window metrics provider of the releases before API 29; the subclasses stand for later ones. */
open class LegacyWindowMetrics {
    fun build(): WindowMetricsProvider = WindowMetricsProvider()
}

class WindowMetricsApi29 : LegacyWindowMetrics()

class WindowMetricsApi30 : LegacyWindowMetrics()

class WindowMetricsApi31 : LegacyWindowMetrics()

class WindowMetricsApi34 : LegacyWindowMetrics()

class WindowMetricsHolder {
    fun providerFor(activity: Activity): WindowMetricsProvider = WindowMetricsProvider()

    companion object {
        val instance = WindowMetricsHolder()
    }
}

/** Hands the device's layout info, as a snapshot of its display features, to every registered consumer. */
class LayoutListener {
    private val consumers = CopyOnWriteArrayList<Consumer<in WindowLayoutSnapshot>>()

    fun addListener(consumer: Consumer<in WindowLayoutSnapshot>) {
        consumers.add(consumer)
    }

    fun accept(info: WindowLayoutInfo) {
        val snapshot = WindowLayoutSnapshot(info.displayFeatures)
        consumers.forEach { it.accept(snapshot) }
    }
}

fun interface LayoutInfoListener {
    fun onLayoutInfo(layout: WindowLayoutSnapshot)
}

object SharedUtils {
    /** The media's duration in milliseconds, from its metadata; 0 when it has none. */
    @JvmStatic
    fun audioDuration(context: Context, uri: Uri): Int {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0
        } finally {
            retriever.release()
        }
    }

    @JvmStatic
    fun toDebugString(continuation: Any): String =
        continuation.javaClass.name + '@' + Integer.toHexString(System.identityHashCode(continuation))
}
