/*
 * Message-only exception types for SDK failures, uninitialised use and realtime reconnection.
 */
package com.dranebex.core.exception

class KusApplicationException(message: String) : Exception(message)

class KusNotInitializedException(message: String) : Exception(message)

class KusPubNubReconnectionException(message: String) : Exception(message)
