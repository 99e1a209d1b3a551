/*
 * Adds debug, warn, info and error extensions on Bio's companion that build a message lazily from
 * a lambda and log it at the matching android.util.Log level, followed by the Throwable when one
 * is given. If the lambda throws, the failure is handed to Bio.d and the message falls back to the
 * error's localized description, or to a fixed placeholder when that is null or blank. info
 * delegates to logWithLevel, while debug, warn and error repeat the same steps inline.
 */
package com.belnevio.sse.logging

fun Bio.Companion.debug(
    error: Throwable? = null,
    messageLazy: () -> String,
) {
    // runCatching also catches exceptions thrown inside the lambda, so a broken message still
    // produces a log entry.
    val message = runCatching { messageLazy() }
        .getOrElse {
            Bio.d("Error resolving message")
            Bio.d(it)
            // Example: an error whose localizedMessage is "" gets the placeholder, because takeIf
            // rejects blank text.
            error?.localizedMessage?.takeIf { it.isNotBlank() }
                ?: "(No error description available)"
        }
    log(android.util.Log.DEBUG, message)
    // The throwable becomes a separate entry after the message, at the same level.
    error?.let { log(android.util.Log.DEBUG, it) }
}


fun Bio.Companion.warn(
    error: Throwable? = null,
    messageLazy: () -> String,
) {
    val message = runCatching { messageLazy() }.getOrElse { failure ->
        Bio.d("Error resolving message")
        Bio.d(failure)
        error?.localizedMessage?.takeIf { description ->
            description.isNotBlank()
        } ?: "(No error description available)"
    }
    log(android.util.Log.WARN, message)
    if (error != null) {
        log(android.util.Log.WARN, error)
    }
}


fun Bio.Companion.info(
    error: Throwable? = null,
    messageLazy: () -> String,
) {
    logWithLevel(android.util.Log.INFO, error, messageLazy)
}


fun Bio.Companion.error(
    error: Throwable? = null,
    messageLazy: () -> String,
) {
    val message =
        runCatching(messageLazy)
            .onFailure {
                Bio.d("Error resolving message")
                Bio.d(it)
            }
            .getOrElse {
                // getOrElse runs only after onFailure has passed the failure to Bio.d.
                error?.localizedMessage?.takeIf(String::isNotBlank) ?: "(No error description available)"
            }
    log(android.util.Log.ERROR, message)
    error?.let {
        log(android.util.Log.ERROR, it)
    }
}

private inline fun Bio.Companion.logWithLevel(
    level: Int,
    error: Throwable? = null,
    messageFactory: () -> String,
) {
    val message =
        runCatching(messageFactory)
            .onFailure {
                Bio.d("Error resolving message")
                Bio.d(it)
            }
            .getOrElse {
                error?.localizedMessage?.takeIf(String::isNotBlank) ?: "(No error description available)"
            }
    log(level, message)
    error?.let {
        log(level, it)
    }
}

// Resolves the lazy message, falling back to the error's description when it cannot be built.
private inline fun Bio.Companion.resolveMessage(
    messageFactory: () -> String,
    error: Throwable?,
): String =
    runCatching(messageFactory)
        .onFailure {
            Bio.d("Error resolving message")
            Bio.d(it)
        }
        .getOrElse {
            error?.localizedMessage?.takeIf(String::isNotBlank) ?: "(No error description available)"
        }
