/*
 * Runs FIDO registration and authentication against a server's JSON API over HTTP. Each public
 * method posts a typed request, checks that the decoded reply is the expected subtype with an "Ok"
 * status, and returns the options or user entity taken from it. All traffic goes through afaCall,
 * which encodes the request, posts it on one shared OkHttp client and turns failures into
 * InMobileFidoException. A cookie jar carries the server's session cookie from each start call to
 * its finish call. A mutex-guarded store carries the user entity from registrationStart to
 * registrationFinish, so registrationFinish needs an earlier successful registrationStart on the
 * same instance.
 */
package com.belnevio.auth.api

import com.fullstory.FS
import com.belnevio.InMobileException
import com.belnevio.auth.InMobileFidoException
import com.belnevio.auth.webauthn.AuthenticatorAssertionResponse
import com.belnevio.auth.webauthn.AuthenticatorAttestationResponse
import com.belnevio.auth.webauthn.PublicKeyCredentialCreationOptions
import com.belnevio.auth.webauthn.PublicKeyCredentialForAssertion
import com.belnevio.auth.webauthn.PublicKeyCredentialForAttestation
import com.belnevio.auth.webauthn.PublicKeyCredentialRequestOptions
import com.belnevio.auth.webauthn.PublicKeyCredentialUserEntity
import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.networking.NetworkInterceptors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Internal class for wrapping serialized calls to FIDO's JSON API.
 *
 * The flow consists of 2 steps, each of which consists of 2 requests: one from the client to get
 * a "challenge" back from the server, and another which provides the client's completed response
 * to the challenge. The first round performs attestations (registration), and the second round
 * performs assertions (authentication).
 */
internal class AFAServerApi(val siteConfig: AuthenticatorSiteConfig, private val logger: Bio.Companion = Bio.Companion) {
    /**
     * Holds the media type used for every request body.
     */
    private companion object {
        val jsonMediaType = "application/json".toMediaType()
    }

    /** Server cookie jar holding our session ID. */
    private val cookieJar = SessionCookieJar()

    /**
     * Holds the entity between the two registration calls and is written only after the server has
     * returned creation options.
     */
    private val userEntityStore = UserEntityStore()

    /**
     * Every request uses this one client, so a session cookie set on a challenge reply goes back
     * with the matching result request. Reads time out after 30 seconds, and writes and connects
     * after 40.
     */
    private val httpClient = OkHttpClient.Builder().apply {
        FS.okhttp_addInterceptors(this)
        NetworkInterceptors.inject(this)
        cookieJar(cookieJar)
        readTimeout(30, TimeUnit.SECONDS)
        writeTimeout(40, TimeUnit.SECONDS)
        connectTimeout(40, TimeUnit.SECONDS)
    }.build()

    /**
     * With ignoreUnknownKeys, decoding still succeeds when a reply has fields the response classes
     * do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * toHttpUrl throws IllegalArgumentException on a malformed URL, so a bad site config fails
     * when the instance is built, not on the first call.
     */
    private val registrationUrl = siteConfig.registrationURL.toHttpUrl()
    private val authenticationUrl = siteConfig.authenticationURL.toHttpUrl()

    /**
     * The entity is stored only after both the status check and the null check on the options
     * pass, so a failed start keeps any entity stored earlier.
     */
    suspend fun registrationStart(userEntity: PublicKeyCredentialUserEntity): PublicKeyCredentialCreationOptions {
        val url = registrationUrl
        val request = AFARegistrationChallengeRequest(
            AFARegistrationChallengeRequest.Data(userEntity.id, userEntity.name, userEntity.displayName)
        )
        val response = postRequestTyped<AFARegistrationChallengeResponse>(url, request)
        checkServerResponse(response.data.serverResponse)
        val createCredOptions = response.data.createCredOptions ?: run {
            Bio.e("$registrationUrl returned no PublicKeyCredentialCreationOptions")
            throw InMobileFidoException.serverError("Authentication server returned an invalid response")
        }
        userEntityStore.setUserEntity(userEntity)
        return createCredOptions
    }

    suspend fun registrationFinish(
        credentialId: String,
        authenticatorResponse: AuthenticatorAttestationResponse
    ): PublicKeyCredentialUserEntity {
        // checkNotNull throws IllegalStateException, not InMobileFidoException, when no
        // registrationStart has succeeded on this instance.
        val userEntity = checkNotNull(userEntityStore.getUserEntity()) { "Registration request information was not found" }
        val data = AFARegistrationResultRequest.Data(
            "000000000000000",
            userEntity.id,
            PublicKeyCredentialForAttestation(
                credentialId,
                "public-key",
                clientExtensionResults = JsonObject(emptyMap()),
                response = authenticatorResponse
            )
        )
        val url = registrationUrl
        val response = postRequestTyped<AFAResultResponse>(url, AFARegistrationResultRequest(data))
        checkServerResponse(response.data.serverResponse)

        // contentEquals compares the bytes. A null userAccountId from the server gives false, so a
        // missing id is rejected the same way as a different one.
        if (!userEntity.id.contentEquals(response.data.userAccountId)) {
            Bio.e(
                "$url returned user ${response.data.userAccountId?.base64Encode()}, but ${userEntity.id.base64Encode()} was expected"
            )
            throw InMobileFidoException.serverError("Authentication server returned an invalid response")
        }

        return userEntity
    }

    /**
     * Both authentication steps post to authenticationUrl, and both registration steps post to
     * registrationUrl, so only the request body tells the two steps apart.
     */
    suspend fun authenticationStart(userHandle: ByteArray): PublicKeyCredentialRequestOptions {
        val url = authenticationUrl
        val request = AFAAuthenticationChallengeRequest(AFAAuthenticationChallengeRequest.Data(userHandle))
        val response = postRequestTyped<AFAAuthenticationChallengeResponse>(url, request)
        checkServerResponse(response.data.serverResponse)
        return response.data.getCredOptions ?: run {
            Bio.e("$url returned no PublicKeyCredentialRequestOptions")
            throw InMobileFidoException.serverError("Authentication server returned an invalid response")
        }
    }

    /**
     * Needs no state from authenticationStart, because the caller passes the user handle again.
     * The returned entity is built from the server's userAccountId and username, and each must be
     * non-null.
     */
    suspend fun authenticationFinish(
        credentialId: String,
        userHandle: ByteArray,
        response: AuthenticatorAssertionResponse
    ): PublicKeyCredentialUserEntity {
        val data = AFAAuthenticationResultRequest.Data(
            "000000000000000",
            userHandle,
            PublicKeyCredentialForAssertion(
                credentialId,
                "public-key",
                clientExtensionResults = null,
                response = response
            )
        )
        val url = authenticationUrl
        val result = postRequestTyped<AFAResultResponse>(url, AFAAuthenticationResultRequest(data))
        checkServerResponse(result.data.serverResponse)
        val userAccountId = result.data.userAccountId ?: run {
            Bio.e("$url returned no userAccountId")
            throw InMobileFidoException.serverError("Authentication server returned an invalid response")
        }
        val username = result.data.username ?: run {
            Bio.e("$url returned no username")
            throw InMobileFidoException.serverError("Authentication server returned an invalid response")
        }
        return PublicKeyCredentialUserEntity(username, userAccountId, result.data.username)
    }

    /** Throws an exception if the given server response does not report an "Ok" status. */
    private fun checkServerResponse(serverResponse: ServerResponse) {
        // The status must equal "Ok" exactly, so any other value, such as "ok", throws, and the
        // error message includes the encoded serverErrors.
        if (serverResponse.status != "Ok") {
            throw InMobileFidoException.serverError(
                "Authentication server returned an error: ${Json.encodeToString(serverResponse.serverErrors)}"
            )
        }
    }

    /**
     * Encodes the request as JSON, posts it and decodes the body as the AFAResponse base type. Any
     * non-2xx status, empty body, I/O fault or decode fault ends in an InMobileFidoException.
     */
    private suspend fun afaCall(url: HttpUrl, request: AFARequest): AFAResponse {
        try {
            val httpRequest = Request.Builder()
                .url(url)
                .post(json.encodeToString(request).toRequestBody(jsonMediaType))
                .build()

            // await suspends until the call completes, and use closes the response whether
            // decoding returns or throws.
            return httpClient.newCall(httpRequest).await().use { response ->
                if (!response.isSuccessful) {
                    // On a non-2xx reply the body is read once, logged with the status code and
                    // put into the thrown message.
                    val body = response.body?.string() ?: "(empty)"
                    logger.e("FIDO server error from $url: Status ${response.code}, body $body")
                    throw InMobileFidoException.serverError("FIDO server at $url was unable to fulfill our request: $body")
                }

                // Decodes as the base type, so the concrete subtype comes from the JSON itself,
                // and postRequestTyped then checks that subtype.
                json.decodeFromString<AFAResponse>(
                    response.body?.string()
                        ?: throw InMobileFidoException.serverError("FIDO server at $url returned an unexpectedly empty response")
                )
            }
        } catch (original: Exception) {
            // InMobileException is rethrown unchanged, so the server errors raised above keep
            // their own message. Anything else, such as an IOException or a serialization error,
            // is wrapped with the generic message and kept as the cause.
            if (original is InMobileException) {
                throw original
            } else {
                throw InMobileFidoException.serverError(
                    "An error was encountered while attempting to communicate with FIDO server at $url",
                    original
                )
            }
        }
    }

    /**
     * reified lets the as? cast test the real runtime type. For example, if a registration
     * challenge call decodes to an AFAResultResponse, the cast gives null, and the message names
     * both classes.
     */
    private suspend inline fun <reified ExpectedResponseType : AFAResponse> postRequestTyped(
        url: HttpUrl,
        request: AFARequest
    ): ExpectedResponseType {
        val response = afaCall(url, request)

        return response as? ExpectedResponseType ?: throw InMobileFidoException.serverError(
            "Server returned a ${response::class.simpleName} when a ${ExpectedResponseType::class.simpleName} was expected."
        )
    }

    /**
     * Cookie jar that keeps only the server's "fido2-session-id" cookies and drops expired ones.
     */
    private class SessionCookieJar : CookieJar {
        companion object {
            private const val sessionCookieName = "fido2-session-id"
        }

        /**
         * Holds cookies only for the life of this instance.
         */
        private val cookies = mutableSetOf<Cookie>()

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // expiresAt is in epoch milliseconds, and expired cookies are removed on every load,
            // before URL matching.
            cookies.removeAll { it.expiresAt < System.currentTimeMillis() }
            return cookies.filter { it.matches(url) }
        }

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Cookies with any other name are dropped and never sent back.
            val sessionIDCookies = cookies.filter { cookie -> cookie.name == sessionCookieName }
            // Replace stored session cookies for this URL that the new ones supersede
            this.cookies.removeAll { existing ->
                existing.matches(url) && sessionIDCookies.any { it.name == existing.name }
            }
            // Runs after the removal above, so for a matching URL the new session cookie replaces
            // the old one.
            this.cookies.addAll(sessionIDCookies)
        }
    }

    /**
     * Holds a single entity, so a second registrationStart overwrites the first, and concurrent
     * registrations on one instance share this slot.
     */
    private class UserEntityStore {
        private var userEntity: PublicKeyCredentialUserEntity? = null
        /**
         * The mutex serializes reads and writes of userEntity between coroutines.
         */
        val mutex = Mutex()

        suspend fun getUserEntity(): PublicKeyCredentialUserEntity? {
            mutex.withLock {
                return userEntity
            }
        }

        suspend fun setUserEntity(userEntity: PublicKeyCredentialUserEntity) {
            mutex.withLock {
                this.userEntity = userEntity
            }
        }
    }
}
