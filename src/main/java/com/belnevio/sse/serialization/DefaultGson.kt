package com.belnevio.sse.serialization

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** Plain Gson with the SDK's settings, for converting JSON trees. */
internal val defaultGson: Gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
