/*
 * The SDK's cryptography. encryptAes encrypts data under a fresh AES key. encryptRsa wraps a key
 * with an X.509 RSA public key, as OpaqueObjectCore.wrapKey does. generateRsaKeyPair keeps the
 * SDK's own pair in storage under an alias, and signWithRsa signs with its private key.
 */
package com.belnevio.sse.core.crypto

import com.belnevio.sse.core.storage.SecurePreferencesImpl
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.ext.base64Encode
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

/**
 * The payload crypto: AES-256-CBC/PKCS5 for data, RSA PKCS#1 v1.5 to wrap keys, SHA256withRSA to sign.
 * The SDK's own RSA pair is made once per alias and kept in storage.
 */
internal class CryptoService(private val storage: SecurePreferencesImpl) {
    /**
     * One SecureRandom feeds every key, IV and RSA pair this service makes.
     */
    private val random = SecureRandom()

    fun encryptAes(data: ByteArray): AesEncryptionResult {
        // A new 256-bit key for each call, returned in the result so the caller can wrap it.
        val key = KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey()
        // 16 random bytes, which is the AES block size that CBC requires, new for each call.
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return AesEncryptionResult(key, iv, cipher.doFinal(data))
    }

    /**
     * Synchronized so two concurrent first calls cannot each generate and store a different pair
     * for the same alias.
     */
    @Synchronized
    fun generateRsaKeyPair(alias: String): RsaKeyPair {
        val factory = KeyFactory.getInstance("RSA")
        // The presence of the private key decides whether a pair exists. The public key read with
        // !! relies on both halves having been stored together below.
        val stored = storage.getPlainText("$alias.private")
        if (stored != null) {
            return RsaKeyPair(
                factory.generatePublic(X509EncodedKeySpec(storage.getPlainText("$alias.public")!!.base64Decode())),
                factory.generatePrivate(PKCS8EncodedKeySpec(stored.base64Decode()))
            )
        }
        // The private half is stored unencrypted as Base64 PKCS#8 in plain-text storage.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, random) }.generateKeyPair()
        storage.putPlainText("$alias.public", pair.public.encoded.base64Encode())
        storage.putPlainText("$alias.private", pair.private.encoded.base64Encode())
        return RsaKeyPair(pair.public, pair.private)
    }

    fun signWithRsa(key: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withRSA").run { initSign(key); update(data); sign() }

    /** Encrypts data with an X.509-encoded RSA public key. */
    fun encryptRsa(publicKey: ByteArray, data: ByteArray): ByteArray {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKey))
        // PKCS#1 v1.5 padding limits data to the key size minus 11 bytes, which is 245 bytes for a
        // 2048-bit key. A 32-byte AES key fits within that.
        return Cipher.getInstance("RSA/ECB/PKCS1Padding").run { init(Cipher.ENCRYPT_MODE, key); doFinal(data) }
    }
}
