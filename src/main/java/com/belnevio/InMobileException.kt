package com.belnevio

import org.json.JSONObject

/**
 * An SDK failure: its name (the message), a numeric code and a detail.
 */
open class InMobileException(message: String, code: String, detail: String) : Exception(message) {
    var code: String = code
        private set
    val detail: String = detail

    fun prependCode(prefix: String) {
        code = prefix + code
    }

    fun getJsonString(): String =
        JSONObject().put("message", message).put("code", code).put("cause", detail).toString()
}
