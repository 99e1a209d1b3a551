/*
 * Gives PayloadBuildCoroutine what it needs from the running core. The properties forward to the
 * core's storage, crypto, ids, serializer and entitlements, and the methods build metadata,
 * compress bytes, load the stored server verification key and wrap an AES key with it.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.utilities.RootDetection
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.SecretKey
import kotlinx.coroutines.coroutineScope

/**
 * What PayloadBuildCoroutine builds a payload from: the core's storage, crypto, ids and serializer,
 * the server's keys, and the payload's metadata.
 */
internal class OpaqueObjectCore(private val core: MMECore) {
    /**
     * Getters rather than copies, so each read goes to the core's current objects.
     */
    val storage get() = core.storage
    val crypto get() = core.crypto
    val ids get() = core.ids
    val serializer get() = core.serializer
    val entitlementsService get() = core.entitlementsService

    /**
     * Disabled logs are listed by name, and sdkVersion is the root detection version.
     */
    fun generateMetadata(name: String, logs: DisabledLogs, strings: List<String>): Any = mapOf(
        "name" to name,
        "sdkVersion" to sdkVersion(),
        "platform" to "Android",
        "disabledLogs" to logs.disabled,
        "strings" to strings
    )

    /**
     * use closes the GZIP stream before toByteArray, which writes its trailer. Reading earlier
     * would give truncated gzip.
     */
    fun gzipCompress(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    /**
     * The !! throws NullPointerException if initiate has not stored the verification key.
     */
    fun loadVerificationKey(): ByteArray = storage.getPlainText("a_publicVerificationKey")!!.base64Decode()

    /**
     * The AES key's raw bytes are RSA-encrypted and Base64-encoded without line breaks.
     */
    fun wrapKey(verificationKey: ByteArray, aesKey: SecretKey): String =
        crypto.encryptRsa(verificationKey, aesKey.encoded).base64Encode()

    suspend fun generateNewHashOrGet(): String = coroutineScope { ReplayCoroutine(this@OpaqueObjectCore)(this) }

    fun sdkVersion(): String = RootDetection.rootSDKVersion
}
