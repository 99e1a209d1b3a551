package com.belnevio.auth

import android.content.Context
import com.belnevio.auth.api.AuthenticatorSiteConfig
import com.belnevio.sse.logging.Bio
import java.util.Properties

/**
 * Loads the app's FIDO configuration from `inmobile.properties`.
 *
 * Any failure (a missing file or a missing required value) is logged and
 * rethrown as an illegal-state InMobileException.
 */
internal class AuthConfigLoader(
    private val context: Context,
) {

    suspend fun load(): AuthenticatorSiteConfig =
        Result.runCatching {
            val props = Properties().also {
                // The file comes from the app's assets, so a missing file makes open throw here,
                // and that lands in the handler below.
                context.assets.open("inmobile.properties").use(it::load)
            }
            AuthenticatorSiteConfig(
                passkeyRegistrationURL = props.getNonBlankProperty("fido.passkeyRegistrationURL"),
                passkeyAuthenticationURL = props.getNonBlankProperty("fido.passkeyAuthenticationURL"),
                relyingPartyDomain = props.getNonBlankProperty("fido.relyingPartyDomain"),
            )
        }.getOrElse { error ->
            Bio.e("Error loading config from inmobile.properties")
            Bio.e(error)
            // Any failure surfaces as this one exception type. The original error is not passed
            // on, so its stack trace survives only in the log above.
            throw InMobileFidoException.illegalState(
                "Error loading config from inmobile.properties: ${error.message}"
            )
        }

}
