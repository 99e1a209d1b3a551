/*
 * Builds a root-status report for the device from a stored signature list. getRootDetectionLog
 * parses that list into binary names, root-app packages and hider packages, keeps the packages
 * that have a launchable activity, searches directories for the binaries, can probe recently
 * changed executables, and reads a system property to settle the verdict. Every shell command goes
 * through runCommandWithTimeout, which bounds each read and destroys the process afterwards. The
 * package manager, the "PATH" lookup and the per-directory check are reached by reflection, using
 * names produced by StringDecryptor.
 */
package com.belnevio.sse.utilities

import android.content.pm.PackageManager
import android.os.Build
import com.belnevio.InMobileException
import com.belnevio.RootLog
import com.belnevio.sse.core.MMECore
import cipher.ConstantTableA
import cipher.ConstantTableB
import cipher.ConstantTableC
import cipher.ConstantTableD
import cipher.StringDecryptor
import java.io.BufferedReader
import java.io.File
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

object RootDetection {
    val sigFileVersion: String
    private const val sdkVersion = "5.0.1"
    const val rootSDKVersion = sdkVersion

    init {
        // Runs once, when RootDetection is first accessed, and blocks that thread until storage
        // answers; a missing value becomes an empty string.
        sigFileVersion = runBlocking {
            MMECore.getInstance().storage.getPlainText("rootSigListVersion") ?: ""
        }
    }

    @Throws(InMobileException::class)
    private fun loadRootSigList(): String {
        val sigFile = MMECore.getInstance().storage.getSigfile("rootSigList")

        // A null or empty list throws MISSING_ROOT_SIGNATURES, code 25256; getRootDetectionLog
        // calls this outside its try, so this error reaches its caller unchanged.
        return if (!sigFile.isNullOrEmpty()) {
            sigFile
        } else {
            throw InMobileException("MISSING_ROOT_SIGNATURES", "25256", "Root signature file is null or empty")
        }
    }

    /**
     * A null receiver yields nothing, so an object with no keys, for which org.json's names()
     * returns null, adds no signatures.
     */
    private fun JSONArray?.asStringSequence(): Sequence<String> {
        return if(this == null) {
            sequenceOf()
        } else {
            sequence {
                for (i in 0 until this@asStringSequence.length()) {
                    yield(this@asStringSequence.getString(i))
                }
            }
        }
    }

    /**
     * Lazy; getJSONObject throws when an element is not an object, and getRootDetectionLog turns
     * that into SIGFILE_CORRUPT.
     */
    private fun JSONArray.toJsonObjectSequence(): Sequence<JSONObject> {
        return sequence {
            for (i in 0 until length()) {
                yield(getJSONObject(i))
            }
        }
    }

    // Failures and timeouts are swallowed; the caller keeps whatever the block produced. The
    // blocking read runs on the IO pool, and the process is destroyed once the wait ends, which
    // ends a read still waiting on a command that neither writes nor exits.
    private suspend fun runCommandWithTimeout(
        ss: Array<String>,
        timeout: Long = 50L,
        block: BufferedReader.() -> Unit
    ) {
        runCatching {
            coroutineScope {
                val process = Runtime.getRuntime().exec(ss)
                with(process.inputStream) {
                    try {
                        val read = async(Dispatchers.IO) { bufferedReader().block() }
                        withTimeout(timeout) { read.await() }
                    } finally {
                        process.destroy()
                        // Runs after destroy; any failure while closing the stream is ignored.
                        runCatching { close() }
                    }
                }
            }
        }
    }

    private suspend fun runCommand(ss: Array<String>): String {
        var output = ""
        // Keeps only the first line; the result stays empty if nothing is printed before the 50 ms
        // default runs out.
        runCommandWithTimeout(ss) { output = readLine().orEmpty() }
        return output
    }

    private suspend fun runCommandForHead(ss: Array<String>, lines: Int): String {
        var output = ""
        // Joins at most `lines` lines with "\n", so output of five lines with lines = 3 keeps the
        // first three.
        runCommandWithTimeout(ss) { output = lineSequence().take(lines).joinToString("\n") }
        return output
    }

    private suspend fun detectRootCloak(rooted: Boolean): String {
        val supolicyLoaded = runCommand(arrayOf("getprop", "supolicy.loaded"))
        val suHide = File("sbin/supersu/suhide/suhide").exists() ||
                runCommand(arrayOf("", "list", "packages", "", "suhide")) == "eu.chainfire.suhide"
        // Example: rooted is false, the property reads "0" and suHide is true, so the second
        // branch gives DEVICE_ROOTED_WITH_CLOAK.
        return when {
            supolicyLoaded == "1" || rooted ->
                if (suHide) "DEVICE_ROOTED_WITH_CLOAK" else "DEVICE_ROOTED"
            suHide -> "DEVICE_ROOTED_WITH_CLOAK"
            else -> "DEVICE_NOT_ROOTED"
        }
    }

    /**
     * A package counts only when it has a launch intent that resolves to at least one default
     * activity; the package name of the first match is added, in the set's iteration order.
     */
    private fun getLaunchablePackages(packageNames: Set<String>): MutableList<String> {
        val context = MMECore.getInstance().appContext
        val packageManagerAccessor = Class.forName(StringDecryptor.decryptWithTwoKeys("", (ConstantTableB.part1() xor 0x63e3985d).toChar(), (ConstantTableC.part2() xor 0xf885e5aa.toInt()).toChar()))
            .getMethod(StringDecryptor.decryptWithTwoKeys("", (ConstantTableC.part2() xor 0xf885e514.toInt()).toChar(), (ConstantTableC.part2() xor 0xf885e5ac.toInt()).toChar()))
        // Unwraps the reflective wrapper so the original exception reaches getRootDetectionLog,
        // which then sets rootedPackages to null.
        val packageManager = try { packageManagerAccessor.invoke(context) } catch (e: InvocationTargetException) { throw e.cause!! } as PackageManager
        val result = mutableListOf<String>()
        for (packageName in packageNames) {
            val intent = packageManager.getLaunchIntentForPackage(packageName) ?: continue
            // API 33 and above take the ResolveInfoFlags overload; older releases take the int
            // flag.
            val list = if (Build.VERSION.SDK_INT < 33) packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                       else packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
            val resolveInfo = list.firstOrNull() ?: continue
            result.add(resolveInfo.activityInfo.applicationInfo.packageName)
        }
        return result
    }

    private suspend fun detectRoot(detectHiddenBinaries: Boolean, rootBinaries: Collection<String>): Boolean {
        // Matches the whole tags string exactly, so tags that merely contain test-keys fall
        // through to the file checks.
        if (Build.TAGS == "test-keys" || Build.TAGS == "dev-keys") return true
        val pathLookupMethod = Class.forName(StringDecryptor.decryptWithTwoKeys("", (ConstantTableD.part4() xor 0x137752a7).toChar(), (ConstantTableC.part2() xor 0xf885e5ae.toInt()).toChar()))
            .getMethod(StringDecryptor.decryptWithThreeKeys("", (ConstantTableA.part3() xor 0x8b206ea7.toInt()).toChar(), (ConstantTableC.part2() xor 0xf885e514.toInt()).toChar(), (ConstantTableD.part4() xor 0x1377524f).toChar()),
                Class.forName(StringDecryptor.decryptWithTwoKeys("", (ConstantTableB.part1() xor 0x63e398db).toChar(), (ConstantTableD.part4() xor 0x1377524b).toChar())))
        val path = try { pathLookupMethod.invoke(null, "PATH") } catch (e: InvocationTargetException) { throw e.cause!! } as String?
        val paths = (if (path.isNullOrBlank()) null else path.split(":").plus(listOf("/data/local", "/"))) ?: listOf("/system/xbin", "/system/bin", "/sbin", "/vendor/bin", "/vendor/xbin", "/system/sbin", "", "/data/local", "/")
        // The sequence is lazy, so the reflective filter runs again each time it is iterated, once
        // at the binary loop and again for the hidden-binary scan.
        val files = paths.asSequence().distinct().map { File(it) }.filter { directory ->
            val checkMethod = Class.forName(StringDecryptor.decryptWithTwoKeys("", (ConstantTableC.part2() xor 0xf885e5fd.toInt()).toChar(), (ConstantTableC.part2() xor 0xf885e5ad.toInt()).toChar()))
                .getMethod(StringDecryptor.decryptWithTwoKeys("", (ConstantTableD.part4() xor 0x13775247).toChar(), (ConstantTableB.part1() xor 0x63e39853).toChar()))
            try { checkMethod.invoke(directory) } catch (e: InvocationTargetException) { throw e.cause!! } as Boolean
        }
        // Returns on the first directory and binary pair that exists.
        for (file in files) {
            for (binary in rootBinaries) {
                if (File(file, binary).exists()) return true
            }
        }
        if (detectHiddenBinaries) {
            // Look for executables changed after /system/bin/ls whose output reveals a root tool
            val lsLastModified = File("/system/bin/ls").lastModified()
            for (directory in files) {
                // listFiles returns null for an unreadable or non-directory path, and that
                // directory is skipped.
                val candidates = directory.listFiles()?.asSequence()
                    ?.filter { it.isFile }
                    ?.filter { with(it.name) {
                        !contains("qcamera") && !contains("qmiproxy") && !contains("wifitest") && !contains("app_process")
                    } }
                    ?.filter { it.lastModified() > lsLastModified }
                    ?: continue
                for (candidate in candidates) {
                    // Each candidate is executed and up to three lines are read within the default
                    // timeout.
                    val head = runCommandForHead(arrayOf(candidate.path, ""), 3)
                    if (head.contains("") || head.contains("SuperSU")) return true
                }
            }
        }
        return false
    }

    @Throws(InMobileException::class)
    suspend fun getRootDetectionLog(detectHiddenBinaries: Boolean): RootLog {
        // Outside the try below, so a missing list is not turned into SIGFILE_CORRUPT.
        val rootSigList = loadRootSigList()
        try {
            // Expects an "entry" array whose element 0 holds the signature objects, element 1
            // "hiders" and element 2 "related_apps"; the keys of each object are the names.
            val jRootSignatures = JSONObject(rootSigList).getJSONArray("entry")
            val binaries = LinkedHashSet<String>()
            val packages = LinkedHashSet<String>()
            val signatures = jRootSignatures.getJSONObject(0).getJSONArray("").toJsonObjectSequence()
                .flatMap { it.names().asStringSequence() }
            for (signature in signatures) {
                // Keys starting with "/" go to binaries only if they are not "/", do not start
                // with "//" and are shorter than 32 characters, so a 40-character path is dropped;
                // all other keys go to packages.
                if (signature.startsWith("/")) {
                    if (signature != "/" && !signature.startsWith("//") && signature.length < 32) { binaries.add(signature) }
                } else { packages.add(signature) }
            }
            val hiderPackages = jRootSignatures.getJSONObject(1).getJSONArray("hiders").toJsonObjectSequence()
                .flatMap { it.names().asStringSequence() }.toSet()
            // related_apps keys join the same package set; LinkedHashSet drops duplicates and
            // keeps first-seen order.
            packages.addAll(jRootSignatures.getJSONObject(2).getJSONArray("related_apps").toJsonObjectSequence()
                .flatMap { it.names().asStringSequence() }.toSet())
            // Fallback names, used only when no signature qualified as a binary.
            if (binaries.isEmpty()) binaries.addAll(listOf("", "daemonsu", "amphoras", "sugote", "", "suhappy", "supolicy"))

            var rootedPackages: MutableList<String>?
            var launchableHiders: List<String>? = null
            // If either lookup throws, rootedPackages becomes null and launchableHiders stays
            // null; on success, hiders are counted in rootedPackages as well.
            try {
                rootedPackages = getLaunchablePackages(packages)
                val hiders = getLaunchablePackages(hiderPackages)
                rootedPackages.addAll(hiders)
                launchableHiders = hiders
            } catch (e: Exception) {
                rootedPackages = null
            }

            var rootStatus: String
            var rootReasonCode: String
            try {
                val rooted = detectRoot(detectHiddenBinaries, binaries)
                val rootCloak = detectRootCloak(rooted)
                // First match wins. Example: rooted false, no launchable hiders, rootedPackages
                // holding one name gives ROOT_APPLICATIONS_INSTALLED, and rootCloak is used only
                // when every earlier case fails, though it is always computed.
                rootStatus = when {
                    rooted && !launchableHiders.isNullOrEmpty() -> "DEVICE_ROOTED_WITH_CLOAK"
                    rooted                                      -> "DEVICE_ROOTED"
                    !launchableHiders.isNullOrEmpty()           -> "ROOT_CLOAKER_DETECTED"
                    !rootedPackages.isNullOrEmpty()             -> "ROOT_APPLICATIONS_INSTALLED"
                    else                                        -> rootCloak
                }
                rootReasonCode = "NO_ERROR"
            } catch (e: Exception) {
                rootStatus = "COMPROMISED"
                // TAMPER_DETECTED only when the exception message equals that text exactly; any
                // other failure is INTERNAL_ERROR.
                rootReasonCode = if ("TAMPER_DETECTED" == e.localizedMessage) "TAMPER_DETECTED" else "INTERNAL_ERROR"
            }

            // Read again at call time, defaulting to an empty string, rather than taken from
            // sigFileVersion.
            val sigFileVersionDevice = MMECore.getInstance().storage.getPlainText("rootSigListVersion", "")
            val rootLog = RootLog(sdkVersion, sdkVersion, sigFileVersionDevice)
            rootLog.rootStatus = rootStatus
            rootLog.rootReasonCode = rootReasonCode
            // A failed package lookup reports an empty list, so it cannot be told apart from
            // finding no packages.
            rootLog.rootList = rootedPackages?.toList() ?: emptyList()
            return rootLog
        } catch (e: Exception) {
            throw InMobileException("SIGFILE_CORRUPT", "25257", "Root signature file is corrupt")
        }
    }
}
