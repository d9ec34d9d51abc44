/*
 * Starts MainActivity under Robolectric, sends appInfo through the engine, and expects a success
 * map with platform ANDROID, version 1.0.0 and build 1.
 */
package app.tvinfo.parent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInfoTest {
    @Test
    fun appInfoComesFromTheManifest() {
        val answer = startApp().call("appInfo")
        assertEquals(Answer("success", mapOf("platform" to "ANDROID", "version" to "1.0.0", "build" to "1")), answer)
    }
}
