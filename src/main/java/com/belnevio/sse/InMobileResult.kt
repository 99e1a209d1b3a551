/*
 * Holds an operation's outcome as either a value or an InMobileException, built only through the
 * companion factories because the constructor is private. Callers unwrap it with getResultOrThrow,
 * which returns the value or throws the stored error.
 */
package com.belnevio.sse

import com.belnevio.InMobileException

data class InMobileResult<out T> private constructor(
    val isSuccess: Boolean = false,
    val result: T? = null,
    val error: InMobileException? = null
)
{
    fun getResultOrThrow(prependCode: String? = null): T {
        val result = this.result
        val error = this.error
        if (isSuccess) {
            // Success with a null result, such as success(null), still throws
            // IllegalArgumentException here.
            return requireNotNull(result)
        } else {
            if (error != null) {
                prependCode?.let { error.prependCode(it) }
                throw error
            } else {
                // A failure with no error falls back to result, so it throws only when result is
                // also null.
                return requireNotNull(result)
            }
        }
    }


    companion object {
        internal fun <T> success(data: T): InMobileResult<T>
        {
            return InMobileResult(true, data, null)
        }

        internal fun <T> failure(message: String, code: String, cause: String): InMobileResult<T>
        {
            val error = InMobileException(message, code, cause)
            return failure(error)
        }
        internal fun <T> failure(ex: InMobileException): InMobileResult<T>
        {
            return InMobileResult(false, null, ex)
        }

        /**
         * Accepts any mix of flag, data and error, which getResultOrThrow settles by checking
         * isSuccess first.
         */
        internal fun <T> ambiguous( success: Boolean, data: T?, error: InMobileException?): InMobileResult<T>
        {
            val result = InMobileResult(success, data, error)
            return result
        }

    }

}
