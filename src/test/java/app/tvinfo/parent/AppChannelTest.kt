/*
 * Robolectric tests that drive the activity's method channel. app.call sends a method name and its
 * arguments, and the test compares the returned Answer with a success, an error or notImplemented.
 * Together the tests cover the stored settings and their size caps, the telemetry environment and
 * its locale buckets, in-app push, secrets and start-up. Every rejected argument is expected to
 * return the same SECURE_STORAGE_ERROR.
 */
package app.tvinfo.parent

import android.Manifest
import android.os.Build
import java.io.File
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppChannelTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own started
     * activity.
     */
    private val app = startApp()
    private val ok = Answer("success")
    private val storageError = Answer("error", code = "SECURE_STORAGE_ERROR", message = "Local secure storage is unavailable.")

    /**
     * value unwraps the answer's value. It throws a NullPointerException if call returned nothing.
     */
    private fun value(method: String, arguments: Any? = null) = app.call(method, arguments)!!.value

    @Test
    fun languageIsSavedAndLoaded() {
        // Before anything is saved, the language loads as "system".
        assertEquals("system", value("loadLanguage"))
        assertEquals(ok, app.call("saveLanguage", "ja"))
        assertEquals("ja", value("loadLanguage"))
    }

    @Test
    fun appearanceTakesOnlySystemLightOrDark() {
        assertEquals("system", value("loadAppearance"))
        assertEquals(ok, app.call("saveAppearance", "dark"))
        assertEquals(storageError, app.call("saveAppearance", "sepia"))
        assertEquals(storageError, app.call("saveAppearance", null))
        assertEquals("dark", value("loadAppearance"))
    }

    @Test
    fun clearStateClearsSecureStorageAndTheStore() {
        assertEquals(ok, app.call("saveState", "{\"step\":2}"))
        assertEquals("{\"step\":2}", value("loadState"))
        app.call("saveSecret", mapOf("key" to "pin", "value" to "1234"))
        val identity = value("installationIdentity")
        assertEquals(ok, app.call("clearState"))
        assertNull(value("loadState"))
        assertNull(value("loadSecret", "pin"))
        assertTrue(identity != value("installationIdentity"))
    }

    @Test
    fun telemetryStateIsWrittenWholeUpTo512KiB() {
        assertNull(value("loadTelemetryState"))
        assertEquals(ok, app.call("saveTelemetryState", "{\"a\":1}"))
        assertEquals("{\"a\":1}", value("loadTelemetryState"))
        assertEquals(storageError, app.call("saveTelemetryState", "x".repeat(524_289)))
        assertEquals("{\"a\":1}", value("loadTelemetryState"))
        // A file grown past the limit by other means reads as absent.
        File(app.noBackupFilesDir, "optional-telemetry.json").writeText("x".repeat(524_289))
        // The oversized file reads as null, not as its contents.
        assertNull(value("loadTelemetryState"))
    }

    @Test
    fun legalCacheKeepsValuesWithinItsCaps() {
        assertEquals(ok, app.call("saveLegalCache", mapOf("key" to "terms", "value" to "v1")))
        assertEquals("v1", value("loadLegalCache", "terms"))
        assertNull(value("loadLegalCache", "privacy"))
        assertEquals(storageError, app.call("saveLegalCache", mapOf("key" to "k".repeat(1025), "value" to "v")))
        assertEquals(storageError, app.call("saveLegalCache", mapOf("key" to "terms", "value" to "v".repeat(131_073))))
        assertEquals(ok, app.call("saveLegalCache", mapOf("key" to "k".repeat(1024), "value" to "v".repeat(131_072))))
    }

    @Test
    fun telemetryEnvironmentDescribesTheDevice() {
        Locale.setDefault(Locale.JAPAN)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // " -Acme (X)!" is expected as "Acme (X)": the leading space, the hyphen and the trailing
        // "!" are dropped, while the parentheses and the inner space are kept. "!!!" keeps nothing
        // and reads as "unknown".
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", " -Acme (X)!")
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "!!!")
        assertEquals(
            mapOf(
                "platform" to "android_phone", "appVersion" to "1.0.0+1", "distributionChannel" to "site_apk",
                "osName" to "Android", "apiLevel" to Build.VERSION.SDK_INT, "brand" to "Acme (X)",
                "model" to "unknown", "timezone" to "Asia/Tokyo", "appLocale" to "ja",
            ),
            value("telemetryEnvironment"),
        )
    }

    @Test
    fun localesFallIntoTheirBuckets() {
        // Taiwan, Hong Kong and Macau map to zh-Hant, mainland China maps to zh-Hans, and French
        // falls into "other".
        val buckets = mapOf(
            Locale.US to "en", Locale.KOREA to "ko", Locale.TAIWAN to "zh-Hant", Locale("zh", "HK") to "zh-Hant",
            Locale("zh", "MO") to "zh-Hant", Locale.CHINA to "zh-Hans", Locale.FRANCE to "other",
        )
        for ((locale, bucket) in buckets) {
            // Each pass changes the process default locale and expects the new bucket. This shows
            // the environment is rebuilt on every call.
            Locale.setDefault(locale)
            assertEquals(bucket, (value("telemetryEnvironment") as Map<*, *>)["appLocale"])
        }
    }

    @Test
    fun inAppPushAnswersWithoutSystemNotifications() {
        val unavailable = Answer("error", code = "PUSH_UNAVAILABLE", message = "Android uses in-app messages only.")
        assertEquals(unavailable, app.call("registerPush"))
        assertEquals(unavailable, app.call("openNotificationSettings"))
        assertEquals(
            mapOf("platform" to "ANDROID", "mode" to "IN_APP_ONLY", "notificationsEnabled" to false),
            value("pushStatus"),
        )
        // commit writes synchronously, so the values exist before the next call reads them.
        app.pushStore.prefs.edit().putString("pending-event", "e").putBoolean("enabled", true).commit()
        assertEquals(emptyMap<String, Any>(), value("takePendingNotification"))
        assertNull(app.pushStore.prefs.getString("pending-event", null))
        assertEquals(ok, app.call("unregisterPush"))
        assertTrue(!app.pushStore.prefs.contains("enabled"))
        // With no push store, registerPush succeeds instead of answering PUSH_UNAVAILABLE.
        app.pushStore = null
        assertEquals(ok, app.call("registerPush"))
    }

    @Test
    fun installationIdentityStaysTheSame() {
        val identity = value("installationIdentity") as String
        assertEquals(36, identity.length)
        assertEquals(identity, value("installationIdentity"))
        // A second started app returns the same 36-character identity, so the identity is
        // persisted rather than held in memory.
        assertEquals(identity, startApp().call("installationIdentity")!!.value)
    }

    @Test
    fun appSettingsOpenAndMicrophonePermissionIsReported() {
        assertEquals(ok, app.call("openAppSettings"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.action)
        // The settings intent points at this app's own package.
        assertEquals("package:app.tvinfo.parent", intent.dataString)
        // Robolectric grants no permission until grantPermissions is called, so the first answer
        // is false.
        assertEquals(false, value("microphonePermissionGranted"))
        shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, value("microphonePermissionGranted"))
    }

    @Test
    fun secureStorageKeepsSecretsAndRefusesBadKeys() {
        assertEquals(ok, app.call("saveSecret", mapOf("key" to "pin", "value" to "1234")))
        // Another instance reads the secret, which shows it was written to storage.
        assertEquals("1234", startApp().call("loadSecret", "pin")!!.value)
        assertEquals(ok, app.call("deleteSecret", "pin"))
        assertNull(value("loadSecret", "pin"))
        assertEquals(storageError, app.call("saveSecret", mapOf("key" to null, "value" to "1")))
        assertEquals(storageError, app.call("loadSecret", null))
        // A null method name returns the storage error, not notImplemented.
        assertEquals(storageError, app.call(null))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(Answer("notImplemented"), app.call("launchRockets"))
    }

    @Test
    fun startUpRegistersPluginsAndSendsDisplayMetrics() {
        assertTrue(app.engine.pluginsRegistered)
        // The engine's width and height are compared, as floats, with the bounds of
        // maximumWindowMetrics.
        val bounds = app.windowManager.maximumWindowMetrics.bounds
        assertEquals(bounds.width().toFloat(), app.engine.width)
        assertEquals(bounds.height().toFloat(), app.engine.height)
        assertEquals(app.resources.displayMetrics.density, app.engine.density)
        // This check rules out both sides being zero, which would make the equality checks pass
        // trivially.
        assertTrue(app.engine.width > 0 && app.engine.height > 0)
    }
}
