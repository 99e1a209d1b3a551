package com.belnevio.sse.core.storage

/** The SDK's storage areas: grey holds settings the server may change (e.g. gzipSupport). */
enum class ColorBoxes {
    COLORBOX_GREY
}
