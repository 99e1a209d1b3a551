/*
 * Extracts a failure group's category as the primary sort key for serialized failures.
 */
package com.belnevio.sse.datacollection

import com.belnevio.sse.datacollection.LogBuilder.FailureGroup

internal object CategorySelector : ((FailureGroup) -> Comparable<*>?) {
    override fun invoke(param: FailureGroup): Comparable<*> {
        return param.category
    }
}
