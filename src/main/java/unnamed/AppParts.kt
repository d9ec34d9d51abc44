package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.ImageDecoder
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.util.AtomicFile
import java.io.File
import java.util.Properties

/** Creates its value on the first [get] and returns that one after. */
class StorageProvider(private val create: () -> Any) {
    private var value: Any? = null

    @Synchronized
    fun get(): Any = value ?: create().also { value = it }
}

/** The app's own store: its state and the in-app push values, in one preferences file. */
class PushStore(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("app-store", Context.MODE_PRIVATE)

    fun saveState(state: String?) {
        prefs.edit().putString("state", state).apply()
    }

    fun loadState(): String? = prefs.getString("state", null)
}

/** Secrets kept in the app's private, no-backup storage. */
class SecureStorage(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "secure-storage.properties"))

    /** Answers the secret methods and returns true for them, false for any other method. */
    fun handle(method: String?, arguments: Any?, result: MethodResult): Boolean {
        when (method) {
            "saveSecret" -> {
                val secret = arguments as Map<*, *>
                update { it.setProperty(secret["key"] as String, secret["value"] as String) }
                result.success(null)
            }
            "loadSecret" -> result.success(load().getProperty(arguments as String))
            "deleteSecret" -> {
                val key = arguments as String
                update { it.remove(key) }
                result.success(null)
            }
            else -> return false
        }
        return true
    }

    fun clear() {
        file.delete()
    }

    private fun load(): Properties = Properties().apply { if (file.baseFile.exists()) file.openRead().use(::load) }

    private fun update(change: (Properties) -> Unit) {
        val secrets = load()
        change(secrets)
        val stream = file.startWrite()
        try {
            secrets.store(stream, null)
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        }
    }
}

object PromptApi29 {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun allowDeviceCredential(builder: BiometricPrompt.Builder) {
        builder.setDeviceCredentialAllowed(true)
    }
}

object PromptApi30 {
    @JvmStatic
    fun allowDeviceCredential(builder: BiometricPrompt.Builder) {
        builder.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        )
    }
}

/** Ends the authenticator's request with the prompt's outcome. */
class PromptCallback(private val authenticator: BiometricAuthenticator) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
        authenticator.finishWithStatus("verified")
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        authenticator.finishWithStatus("cancelled")
    }
}

class ObjectHolder {
    @JvmField
    var value: Any? = null
}

/** Decodes to a software bitmap, which can be compressed and drawn on a software canvas. */
class DecoderSetup(private val kind: Int) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}

/** Answers a picked file over 10 MiB (stage 0) or an image over 10 MiB after re-encoding (stage 1). */
class SizeLimitTask(private val result: MethodResult, private val stage: Int) : Runnable {
    override fun run() {
        result.error(
            "MEDIA_TOO_LARGE",
            if (stage == 0) "The file is larger than 10 MiB." else "The re-encoded image is larger than 10 MiB.",
            null,
        )
    }
}

class MediaResultTask(
    private val result: MethodResult,
    private val data: ObjectHolder,
    private val name: ObjectHolder,
    private val durationMs: Int,
) : Runnable {
    override fun run() {
        result.success(mapOf("data" to data.value, "name" to name.value, "durationMs" to durationMs))
    }
}

/** Kind 0 answers the error carrying the exception's message, kind 1 the map as a success. */
class CallbackTask(private val result: MethodResult, private val value: Any?, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            result.error("MEDIA_READ_FAILED", (value as Throwable).message, null)
        } else {
            result.success(value)
        }
    }
}

/** Answers the compression error, without details. */
class IndexedTask(private val index: Int, private val result: MethodResult) : Runnable {
    override fun run() {
        result.error("COMPRESSION_FAILED", null, null)
    }
}
