package com.belnevio.sse.core.crypto

import java.security.PrivateKey
import java.security.PublicKey

/**
 * Represents a pair of RSA public and private keys.
 *
 * @property publicKey The RSA public key.
 * @property privateKey The RSA private key.
 */
data class RsaKeyPair(
    val publicKey: PublicKey,
    val privateKey: PrivateKey
) {
    // Static counters and constant helpers that hold no key data.
    companion object {
        /**
         * JvmField makes these public static fields on RsaKeyPair for Java callers, and any caller
         * may reassign them.
         */
        @JvmField
        var scrambleSeed: Int = 37

        @JvmField
        var scrambleStep: Int = 1

        @JvmField
        var scrambleModulus: Int = 2

        @JvmField
        var scrambleState: Int = 0

        /**
         * Each helper returns a fixed literal and reads none of the mutable fields above.
         */
        @JvmStatic
        fun scrambleOffset(): Int {
            return 34
        }

        @JvmStatic
        fun scrambleFactor(): Int {
            return 2
        }

        @JvmStatic
        fun scrambleUnit(): Int {
            return 1
        }

        @JvmStatic
        fun scrambleZero(): Int {
            return 0
        }
    }
}
