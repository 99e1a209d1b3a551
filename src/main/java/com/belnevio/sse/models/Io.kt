package com.belnevio.sse.models

/** A model's input and output names. */
data class Io(val inputs: List<String> = emptyList(), val outputs: List<String> = emptyList())
