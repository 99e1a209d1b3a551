package com.belnevio

/**
 * The outcome of a root check, with the versions it ran with.
 */
class RootLog(val sdkVersion: String, val rootSdkVersion: String, val sigFileVersion: String) {
    var rootStatus: String = "UNKNOWN"
    var rootReasonCode: String = "NO_ERROR"
    var rootList: List<String> = emptyList()
}
