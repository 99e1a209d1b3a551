/*
 * Builds a Payload by serializing the collected application objects and metadata into JSON,
 * optionally gzipping it and AES-encrypting it. A header carries the AES IV, a SHA-256 digest of
 * the plain JSON, the AES key wrapped with a loaded key, and an anti-replay nonce and timestamp.
 * The header JSON is hashed, and that hash is signed with an RSA private key whose public key sits
 * inside the header. Encodings and key work run as async tasks in the caller's scope and are
 * awaited only when the header and payload are assembled.
 */
package com.belnevio.sse.core.payload

import com.belnevio.MMEUtilities
import com.belnevio.sse.core.api.Entitlements
import com.belnevio.sse.core.crypto.RsaKeyPair
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.ext.sha256
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.models.HeaderData
import com.belnevio.sse.models.HeaderDataAntiReplay
import com.belnevio.sse.models.HeaderDataCrypto
import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.models.OpaqueObject
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.PayloadHeader
import com.belnevio.sse.models.PayloadIntegrity
import com.belnevio.sse.models.appobjectdata.GdisAppObjData
import com.belnevio.sse.models.appobjects.GdisApplicationObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import javax.crypto.SecretKey

/**
 * Builds the encrypted payload together with its signed header and integrity data.
 */
internal class PayloadBuildCoroutine(
    private val applicationObject: IApplicationObject?,
    private val applicationObjects: List<IApplicationObject>?,
    private val core: OpaqueObjectCore,
    private val name: String,
    private val logs: DisabledLogs,
    private val strings: List<String>
) {
    /**
     * Exceptions thrown inside any async block are rethrown here when that deferred is awaited.
     */
    suspend fun invoke(scope: CoroutineScope): Payload {
        val appObjects = ArrayList<IApplicationObject>()
        applicationObject?.let { appObjects.add(it) }
        // A null or empty list adds nothing. The single object, if present, stays first.
        if (!applicationObjects.isNullOrEmpty()) {
            appObjects.addAll(applicationObjects)
        }

        // The GDIS object is appended after all caller-supplied objects, carrying the cached Drm
        // id as returned.
        if (core.entitlementsService.hasEntitlement(Entitlements.GDIS, false)) {
            val drm = core.ids.get(IDs.Drm).idFromCacheOrNull()
            appObjects.add(GdisApplicationObject("gdis", GdisAppObjData(drm)))
        }

        val metadata = core.generateMetadata(name, logs, strings)
        val opaqueJson = core.serializer.serialize(OpaqueObject(
            applicationObjects = appObjects,
            metadata = metadata
        ))
        val opaqueBytes = opaqueJson.toByteArray()
        // The digest covers the JSON before compression and encryption, so it matches the
        // decrypted and decompressed body.
        val opaqueMetaDataDeferred = scope.async { opaqueBytes.sha256().base64Encode() }

        // Kotlin's toBoolean is true only for "true", ignoring case. Any other text, or null,
        // leaves the body uncompressed.
        val gzipSupport = core.storage.getString(ColorBoxes.COLORBOX_GREY, "gzipSupport").toBoolean()
        val payloadBytes = if(gzipSupport) core.gzipCompress(opaqueBytes) else opaqueBytes
        val aesResult = core.crypto.encryptAes(payloadBytes)
        val dataMapDeferred = scope.async { aesResult.iv.base64Encode() }
        val signatureDeferred = scope.async { aesResult.encryptedData.base64Encode() }
        val verificationKey: SecretKey = aesResult.aesKey
        val verificationKeyDeferred = scope.async { core.loadVerificationKey() }
        val replayVerificationHashDeferred = scope.async { core.generateNewHashOrGet() }
        // Wrapping waits for the loaded key inside its own task, so the main path blocks only when
        // the header needs the wrapped key.
        val wrappedCryptoKeyDeferred = scope.async { core.wrapKey(verificationKeyDeferred.await(), verificationKey) }
        // An SDK version of "3.1" yields the nonce "0.3.1".
        val antiReplayDataNonce = "0." + core.sdkVersion()
        val antiReplayDataDate = MMEUtilities.getFormattedDateTime(System.currentTimeMillis())
        val antiReplay = HeaderDataAntiReplay(antiReplayDataNonce, antiReplayDataDate)

        val senderKeyPair: RsaKeyPair = core.crypto.generateRsaKeyPair("SDK_RSA_KEYS")
        val senderVerificationKey: String = senderKeyPair.publicKey.encoded.base64Encode()

        // Arguments are evaluated in order, so the deferred values are awaited one after another
        val headerData = HeaderData(
            antiReplay,
            HeaderDataCrypto(
                arrayOf(replayVerificationHashDeferred.await()),
                senderVerificationKey,
                wrappedCryptoKeyDeferred.await(),
                dataMapDeferred.await(),
                opaqueMetaDataDeferred.await()
            )
        )

        val headerJson = core.serializer.serialize(headerData)
        val headerString = headerJson.toByteArray()
        val headerDataDeferred = scope.async { headerString.base64Encode() }

        // This hash covers the serialized header bytes, not the body, and goes into PayloadHeader
        // beside the Base64 header.
        val replayVerificationHash: String = headerString.sha256().base64Encode()
        // The signed input is the UTF-8 bytes of the Base64 hash text, not the raw digest.
        val senderSignature = core.crypto.signWithRsa(senderKeyPair.privateKey, replayVerificationHash.toByteArray()).base64Encode()

        val header = PayloadHeader(
            headerDataDeferred.await(),
            replayVerificationHash,
            gzipSupport
        )
        val integrity = PayloadIntegrity(senderSignature)

        // The first field is the Base64 AES ciphertext of the body.
        return Payload(
            signatureDeferred.await(),
            header,
            integrity
        )
    }
}
