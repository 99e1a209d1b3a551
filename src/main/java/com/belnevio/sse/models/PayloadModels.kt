package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

/** An object the server dispatches on by its type; serialized by its runtime class. */
interface IApplicationObject

interface IAppObjectData {
    var type: String?
}

/** An application object of a given type carrying its data. */
data class ApplicationObject(
    @SerializedName("type") val type: String,
    @SerializedName("data") val data: Any
) : IApplicationObject

data class OpaqueObject(
    @SerializedName("applicationObjects") val applicationObjects: List<IApplicationObject>,
    @SerializedName("metadata") val metadata: Any
)

class HeaderDataCrypto(
    @SerializedName("keyIds") val keyIds: Array<String>,
    @SerializedName("senderVerificationKey") val senderVerificationKey: String,
    @SerializedName("wrappedKey") val wrappedKey: String,
    @SerializedName("iv") val iv: String,
    @SerializedName("opaqueMetaData") val opaqueMetaData: String
)

data class Payload(
    @SerializedName("data") val data: String,
    @SerializedName("header") val header: PayloadHeader,
    @SerializedName("integrity") val integrity: PayloadIntegrity
)

data class PayloadIntegrity(@SerializedName("signature") val signature: String)

/** Logs the integrator turned off; they are named in the metadata. */
data class DisabledLogs(@SerializedName("disabled") val disabled: List<String> = emptyList())

/** One accelerometer reading. */
data class AccelerometerData(val x: Float, val y: Float, val z: Float, val timestamp: Long)
