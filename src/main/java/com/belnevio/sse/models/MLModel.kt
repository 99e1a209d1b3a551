/*
 * Immutable record of one model's id, name, enabled flag, version and optional data.
 */
package com.belnevio.sse.models

data class MLModel(
    val model_id: Int,
    val name: String,
    val enabled: Boolean,
    val model_data: String?,
    val model_version: String,
    val io: Io
)
