/*
 * Holds a registration payload whose fields Gson reads and writes under the names given in each
 * @SerializedName, and supplies the type through IAppObjectData. Only the two public keys and
 * sdkVersion must be passed in, since every other field has a default. equals, hashCode and
 * toString are written out by hand so the pid array is handled by its elements; a data class's
 * generated versions would compare and print an array by reference.
 */
package com.belnevio.sse.models.appobjectdata

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.models.IAppObjectData
import com.belnevio.sse.models.NameValuePair

data class RegistrationAppObjData(

        @SerializedName("type")
        override var type: String? = "registration",

        @SerializedName("publicSigningKey")
        var publicSigningKey: String,

        @SerializedName("publicEncryptionKey")
        var publicEncryptionKey: String,

        @SerializedName("accountGUID")
        var accountGUID: String? = null,

        @SerializedName("status")
        var status: String? = "new",

        @SerializedName("broadcastSupported")
        var broadcastSupported: Boolean? = false,

        @SerializedName("supportsRegResponse")
        var supportsRegResponse: Boolean? = false,

        @SerializedName("sdkVersion")
        var sdkVersion : String,

        @SerializedName("wifiMacAddress")
        var wifiMacAddress: String? = "02:00:00:00:00:00",

        @SerializedName("ia_id_3")
        var iaId3: String? = null,

        @SerializedName("platform")
        var platform: String = "Android",

        @SerializedName("requireSiglist")
        var requireSiglist: Boolean? = false,

        @SerializedName("pid")
        var pid: Array<NameValuePair>? = null

):IAppObjectData{
    /**
     * Checks identity first, then rejects anything that is not a RegistrationAppObjData, then
     * compares field by field and returns false at the first mismatch. A field added to the
     * constructor must be added here and in hashCode too, or equal objects could hash differently.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RegistrationAppObjData) return false

        if (type != other.type) return false
        if (publicSigningKey != other.publicSigningKey) return false
        if (publicEncryptionKey != other.publicEncryptionKey) return false
        if (accountGUID != other.accountGUID) return false
        if (status != other.status) return false
        if (broadcastSupported != other.broadcastSupported) return false
        if (supportsRegResponse != other.supportsRegResponse) return false
        if (sdkVersion != other.sdkVersion) return false
        if (wifiMacAddress != other.wifiMacAddress) return false
        if (iaId3 != other.iaId3) return false
        if (platform != other.platform) return false
        if (requireSiglist != other.requireSiglist) return false
        // pid is compared by its contents, as hashCode reads them.
        if (!pid.contentEquals(other.pid)) return false

        return true
    }

    override fun hashCode(): Int {
        // A null type starts the fold at 0, as every other nullable field below also contributes 0
        // when null.
        var result = type?.hashCode() ?: 0
        // Each step multiplies the running value by 31 before adding the next field's hash. For
        // example, with type null, this line yields 31*0 + publicSigningKey.hashCode().
        result = 31 * result + publicSigningKey.hashCode()
        result = 31 * result + publicEncryptionKey.hashCode()
        result = 31 * result + (accountGUID?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + (broadcastSupported?.hashCode() ?: 0)
        result = 31 * result + (supportsRegResponse?.hashCode() ?: 0)
        result = 31 * result + sdkVersion.hashCode()
        result = 31 * result + (wifiMacAddress?.hashCode() ?: 0)
        result = 31 * result + (iaId3?.hashCode() ?: 0)
        result = 31 * result + platform.hashCode()
        result = 31 * result + (requireSiglist?.hashCode() ?: 0)
        // contentHashCode gives arrays with the same elements the same hash, matching the
        // contentEquals check in equals.
        result = 31 * result + (pid?.contentHashCode() ?: 0)
        return result
    }

    /**
     * contentToString prints pid's elements rather than the array's identity, and the public keys
     * are printed in full.
     */
    override fun toString(): String {
        return "RegistrationAppObjData(type=$type," +
                " publicSigningKey=$publicSigningKey," +
                " publicEncryptionKey=$publicEncryptionKey," +
                " accountGUID=$accountGUID," +
                " status=$status," +
                " broadcastSupported=$broadcastSupported," +
                " supportsRegResponse=$supportsRegResponse," +
                " sdkVersion=$sdkVersion," +
                " wifiMacAddress=$wifiMacAddress," +
                " iaId3=$iaId3," +
                " platform=$platform," +
                " requireSiglist=$requireSiglist," +
                " pid=${pid?.contentToString()})"
    }

}
