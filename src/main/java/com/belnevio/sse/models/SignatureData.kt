package com.belnevio.sse.models

import com.google.gson.JsonElement

/**
 * Equality and hashCode use all three vars, so changing one breaks lookups in hash-based
 * collections.
 */
data class SignatureData(
  var type: String,
  var version: String,
  var entry: List<JsonElement>
) {
  companion object {
    // Shared counters and constant helpers exposed as static members
    @JvmField
    var _guardStepA = 1
    @JvmField
    var _guardStepB = 2
    @JvmField
    var _guardResult = 0
    @JvmField
    var _guardState = 1

    @JvmStatic
    fun constantThirtyFour(): Int {
      return 34
    }

    @JvmStatic
    fun constantZero(): Int {
      return 0
    }
  }
}
