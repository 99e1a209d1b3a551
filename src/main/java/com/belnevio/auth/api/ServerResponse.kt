/*
 * Holds a decoded server reply: a status string plus its server errors.
 */
package com.belnevio.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class ServerResponse(val serverErrors: ServerErrorsResponse, val status: String)
