/*
 * One AES encryption: its fresh key, random IV and ciphertext.
 */
package com.belnevio.sse.core.crypto

import javax.crypto.SecretKey

class AesEncryptionResult(val aesKey: SecretKey, val iv: ByteArray, val encryptedData: ByteArray)
