/*
 * Provides a failure handler that turns any CollectionResult into null.
 */
package com.belnevio.sse.datacollection.core

import com.belnevio.sse.datacollection.providers.CollectionResult

internal object JsonObjNullOnFailure: (CollectionResult) -> Nothing? {
    override fun invoke(result: CollectionResult): Nothing? = null
}
