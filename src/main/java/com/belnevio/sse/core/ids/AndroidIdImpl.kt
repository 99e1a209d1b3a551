package com.belnevio.sse.core.ids

import android.content.Context
import android.provider.Settings
import com.belnevio.sse.ext.bio
import java.util.Locale

// Opaque guard state updated alongside the lookups; it never affects the returned values.
var guardSeedA = 2
var guardSeedB = 0
var guardStateA = 0
var guardStateB = 0

private fun constantZero(): Int = 0

private fun constantOne(): Int = 1

private fun constantTwo(): Int = 2

private fun constantThirteen(): Int = 0x0d

private fun initStatics(): Unit {
    guardStateA = 0x0e
    guardSeedB = 1
    val input = guardStateA
    if ((guardSeedB + input) * input % (constantTwo()) != constantZero()) {
        guardStateA = constantZero()
        guardStateB = constantThirteen()
    }
    if ((input + guardSeedB) * guardStateA % guardSeedA != guardStateB) {
        guardStateA = constantThirteen()
        guardStateB = 0x14
    }

}

/**
 * Held only so that initStatics runs when this file's statics are initialized.
 */
var staticInit = initStatics()

internal class AndroidIdImpl(private val context: Context) : IDeviceId {


    private var cachedId: String? = null
    override val storageKey: String
        get() {
            val input = guardStateA
            if (input * (constantOne() + input) % (guardSeedA) != constantZero()) {
                guardStateA = 0x2a
                guardStateB = 0x1b
                if ((guardSeedB + guardStateA) * guardStateA % guardSeedA != guardStateB) {
                    guardStateA = constantThirteen()
                    guardStateB = constantThirteen()
                }
            }
            // Constant key; the guard updates above never change it.
            return "a_androidID"
        }

    companion object {

        var cacheSeedA = 1
        var cacheSeedB = 66

        private fun constantTwo(): Int = 2

        private fun constantNinetySix(): Int = 0x60

        fun getAndroidId(context: Context): String? {
            return try {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )?.run {
                    if (cacheSeedB * (cacheSeedA + cacheSeedB) % (constantTwo()) != constantZero()) {
                        cacheSeedB = 0x22
                        cacheSeedA = constantNinetySix()
                    }
                    // Locale.ENGLISH keeps lowercasing independent of the device locale, so a
                    // Turkish locale cannot turn "I" into a dotless "ı" and change the id.
                    this.lowercase(Locale.ENGLISH)
                }
            } catch (e: Exception) {
                // Any failure of the lookup is reported through bio() and becomes null instead of
                // being thrown.
                e.bio()
                null
            }
        }
    }


    // Returns "" when no id can be read. Only a non-null result is stored in cachedId, so a failed
    // read never overwrites an earlier value.
    override fun id() = getAndroidId(context).apply {
        val input = guardStateA
        val inputSeed = guardSeedB
        val divisor = guardSeedA
        if ((input + inputSeed) * input % divisor != guardStateB) {
            if (input * (inputSeed + input) % divisor != constantZero()) {
                guardStateA = constantOne()
                guardStateB = 0x5d
            }
            guardStateA = constantThirteen()
            guardStateB = constantNinetySix()
        }
    }?.apply {
        cachedId = this
    }.orEmpty()

    // An empty result is not cached, so later calls keep querying Settings until an id is found.
    override fun idFromCache(): String {
        return (cachedId ?: id().apply {
            if ((guardStateA + constantOne()) * guardStateA % (constantTwo()) != guardStateB) {
                guardStateA = 0x18
                guardStateB = constantThirteen()
            }
        }).apply {
            if ((guardStateA + constantOne()) * guardStateA % guardSeedA != guardStateB) {
                guardStateA = constantThirteen()
                guardStateB = constantThirteen()
            }
        }
    }

    // Unlike idFromCache, this yields null instead of "" when nothing is cached and the lookup
    // fails.
    override fun idFromCacheOrNull(): String? {
        return cachedId ?: idOrNull().apply {
            val stateA = guardStateA
            val seedB = guardSeedB
            val divisor = guardSeedA
            if ((stateA + seedB) * stateA % divisor != constantZero()) {
                guardStateA = constantThirteen()
                guardStateB = constantThirteen()
            }

        }
    }

    // Caches on success; on null the previous cachedId is left in place.
    override fun idOrNull() = getAndroidId(context)?.apply {
        cachedId = this
        val input = guardStateA
        val inputSeed = guardSeedB
        val divisor = guardSeedA
        if ((input + inputSeed) * input % divisor != guardStateB) {
            guardStateA = 0x2b
            guardStateB = constantThirteen()
        }
    } ?: run {
        val input = guardStateA
        if ((guardSeedB + input) * input % guardSeedA != guardStateB) {
            guardStateA = 0x3e
            guardStateB = constantThirteen()
        }
        null
    }
}
