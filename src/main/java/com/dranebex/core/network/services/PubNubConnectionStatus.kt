package com.dranebex.core.network.services

enum class PubNubConnectionStatus { Connected, Disconnected }

/** The outcome of one connection check, and whether it resubscribed. */
data class ReconnectionCheckResult(val result: Result<Unit>, val didReconnect: Boolean)

/** Disconnects seen while the app could not act on them; the next check resubscribes when any is recorded. */
object PersistedDisconnectStatusManager {
    private val statuses = java.util.concurrent.CopyOnWriteArrayList<PubNubConnectionStatus>()

    fun addNetworkDisconnectStatus(status: PubNubConnectionStatus) {
        statuses.add(status)
    }

    fun hasPersistedDisconnectStatus(): Boolean = statuses.contains(PubNubConnectionStatus.Disconnected)

    fun clearPersistedDisconnectStatuses() {
        statuses.clear()
    }
}
