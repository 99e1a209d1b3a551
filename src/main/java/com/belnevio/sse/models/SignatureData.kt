/*
 * Holds a signature's type and version with its entries as raw Gson JSON elements.
 */
package com.belnevio.sse.models

import com.google.gson.JsonElement

/**
 * Every field is a var, so instances can change after they are built.
 */
data class SignatureData(
  var type: String,
  var version: String,
  var entry: List<JsonElement>
)
