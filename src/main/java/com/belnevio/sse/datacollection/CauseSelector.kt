/*
 * Extracts a failure group's cause, the secondary sort key after category.
 */
package com.belnevio.sse.datacollection

import com.belnevio.sse.datacollection.LogBuilder.FailureGroup

internal object CauseSelector : ((FailureGroup) -> Comparable<*>?) {
    override fun invoke(param: FailureGroup): Comparable<*> {
        return param.cause
    }
}
