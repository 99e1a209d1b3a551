/*
 * Small helpers shared across the SDK: Base64 and SHA-256 hex encoding, logging a throwable
 * through Bio, reading a device setting and a permission, the first non-loopback address, and
 * stripping control characters.
 */
package com.belnevio.sse.ext

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Base64
import com.belnevio.sse.logging.Bio
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest

/**
 * NO_WRAP writes no line breaks, matching the NO_WRAP decode below, so stored keys round-trip
 * exactly.
 */
fun ByteArray.base64Encode(): String = Base64.encodeToString(this, Base64.NO_WRAP)

fun String.base64Decode(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/**
 * Each byte becomes two lowercase hex digits. A negative byte such as -1 gives "ff", because the
 * formatter treats it as unsigned.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * The string is hashed as UTF-8 bytes.
 */
fun String.toSha256Hex(): String = toByteArray().sha256().toHex()

/** Logs the throwable through the SDK's log. */
fun Throwable.bio() = Bio.w(this)

/**
 * Both functions would compile to a static bio(Throwable) on the JVM, so this one is renamed.
 */
@JvmName("bioOf")
fun bio(throwable: Throwable) = throwable.bio()

/**
 * A missing setting defaults to 0, which reads as false.
 */
@Suppress("DEPRECATION")
fun Context.canInstallNonMarketApps(): Boolean =
    Settings.Secure.getInt(contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1

/** The device's first non-loopback address, if it has one. */
fun getINetAddress(context: Context): InetAddress? = runCatching {
    // The first matching address across all interfaces, which may be IPv6 or link-local. Any
    // exception makes the result null.
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .flatMap { it.inetAddresses.toList() }.firstOrNull { !it.isLoopbackAddress }
}.getOrNull()

/**
 * Removes every ISO control character, including tabs and line breaks.
 */
fun String.stripIsoControlChars(): String = filterNot { it.isISOControl() }

fun Boolean.toInBoolean(): String = if (this) "true" else "false"

fun Context.permissionGranted(permission: String): Boolean =
    checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
