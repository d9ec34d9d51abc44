package app.tvinfo.parent

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: MainActivity under Robolectric, with the call given by -Dmethod (and
 * -Darguments: JSON, or plain text) delivered through the engine and its answer printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = startApp()
        val arguments = System.getProperty("arguments")?.let { text ->
            when {
                text.startsWith("{") -> JSONObject(text).let { json -> json.keys().asSequence().associateWith { json.get(it) } }
                text.startsWith("[") -> JSONArray(text).let { json -> List(json.length()) { json.get(it) } }
                else -> text
            }
        }
        val method = System.getProperty("method", "appInfo")
        println("$method -> ${app.call(method, arguments)}")
    }
}
