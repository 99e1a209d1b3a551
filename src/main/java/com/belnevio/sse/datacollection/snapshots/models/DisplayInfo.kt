package com.belnevio.sse.datacollection.snapshots.models

/** The display's size and density. */
data class DisplayInfo(val widthPixels: Int, val heightPixels: Int, val densityDpi: Int)
