/*
 * Configuration block for a kotlinx Json builder that turns on pretty printing, giving indented
 * multi-line output.
 */
package com.belnevio.sse.datacollection

import kotlinx.serialization.json.JsonBuilder

internal object JsonPrettyPrintLambda : ((JsonBuilder) -> Unit) {
    override fun invoke(builder: JsonBuilder) {
        configure(builder)
    }

    private fun configure(builder: JsonBuilder) {
        builder.prettyPrint = true
    }
}
