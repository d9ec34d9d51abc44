package app.tvinfo.parent

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.MethodResult

/** One answer a call got through MethodResult. */
data class Answer(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null)

/** Records the answer of one call. */
class Recorder : MethodResult {
    @Volatile
    var answer: Answer? = null

    override fun success(result: Any?) {
        answer = Answer("success", result)
    }

    override fun error(code: String, message: String?, details: Any?) {
        answer = Answer("error", code = code, message = message)
    }

    override fun notImplemented() {
        answer = Answer("notImplemented")
    }
}

/** Starts MainActivity as Android does. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Delivers a call through the engine as the Dart side would; its answer comes to the returned recorder. */
fun MainActivity.send(method: String?, arguments: Any? = null): Recorder =
    Recorder().also { engine.invokeMethod(method, arguments, it) }

/** Waits for the answer, running what the main looper gets meanwhile. */
fun Recorder.await(timeoutMs: Long = 20_000): Answer? {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (answer == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return answer
}

fun MainActivity.call(method: String?, arguments: Any? = null): Answer? = send(method, arguments).await()
