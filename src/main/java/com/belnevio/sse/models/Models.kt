package com.belnevio.sse.models

/**
 * Equality and hashCode compare the models list.
 */
data class Models(
    val models: List<MLModel>
)
