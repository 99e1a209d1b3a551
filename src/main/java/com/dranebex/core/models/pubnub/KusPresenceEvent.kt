package com.dranebex.core.models.pubnub

/** A customer activity (for example "viewing") published on the customer's presence channel. */
data class KusPresenceEvent(val activity: String)
