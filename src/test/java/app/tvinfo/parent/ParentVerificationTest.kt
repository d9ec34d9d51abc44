/*
 * Checks authenticateParent, which answers a status of verified, cancelled or unavailable.
 * Robolectric's KeyguardManager and BiometricPrompt shadows play the device. Without a secure lock
 * screen nothing is prompted, only one request may be open at a time, and below API 29 the device
 * credential screen is used and answers through an activity result.
 */
package app.tvinfo.parent

import android.app.Activity
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ParentVerificationTest {
    private val app = startApp()

    /**
     * Every outcome except a busy refusal comes as success with a status map.
     */
    private fun status(value: String) = Answer("success", mapOf("status" to value))

    private fun secureLockScreen() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)

    @Test
    fun withoutASecureLockScreenVerificationIsUnavailable() {
        // The keyguard is not made secure here, so the call answers unavailable at once.
        assertEquals(status("unavailable"), app.call("authenticateParent"))
    }

    @Test
    fun promptEndsVerifiedOrCancelledAndRefusesASecondRequest() {
        secureLockScreen()
        // A 300-character reason is accepted, and await(50) returning null shows the prompt is
        // open and unanswered.
        val first = app.send("authenticateParent", mapOf("title" to "Grown-ups only", "reason" to "r".repeat(300)))
        assertNull(first.await(50))
        // A second request while one is open is an error, not a status.
        assertEquals(Answer("error", code = "AUTHENTICATION_BUSY"), app.call("authenticateParent"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(status("verified"), first.await())

        val second = app.send("authenticateParent")
        // A user cancel reported by BiometricPrompt maps to cancelled.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no")
        assertEquals(status("cancelled"), second.await())
    }

    @Test
    fun aPromptThatCannotStartEndsUnavailable() {
        secureLockScreen()
        // BiometricPrompt refuses an empty title, so the prompt never starts.
        assertEquals(status("unavailable"), app.call("authenticateParent", mapOf("title" to "")))
        // The request is not left busy: the next one starts its prompt.
        assertNull(app.send("authenticateParent").await(50))
    }

    @Test
    fun beforeApi29TheCredentialScreenAnswersThroughTheActivityResult() {
        secureLockScreen()
        // SDK_INT is patched to 28 here, and the finally resets it to 35.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val pending = app.send("authenticateParent")
            val started = shadowOf(app).nextStartedActivityForResult
            // 703 is the credential screen's request code; RESULT_OK means verified and
            // RESULT_CANCELED means cancelled.
            assertEquals(703, started.requestCode)
            shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, null)
            assertEquals(status("verified"), pending.await())

            val refused = app.send("authenticateParent")
            shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            assertEquals(status("cancelled"), refused.await())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
