/*
 * Wraps a Google FIDO client error code and optional message in an InMobileException, using the
 * message text when present and a fixed fallback otherwise. Construction also maps the code to a
 * WebIDL error name through a private companion lookup.
 */
package com.belnevio.auth

import com.google.android.gms.fido.fido2.api.common.ErrorCode
import com.belnevio.InMobileException

/**
 * Represents an error response code returned by Google's FIDO client.
 */
public class InMobileFidoClientException(
    public val gmsErrorCode: ErrorCode,
    public val clientErrorMessage: String?,
) : InMobileException(
    "FIDO_CLIENT_ERROR",
    "FIDO_CLIENT_ERROR",
    clientErrorMessage?.let { "Google's FIDO client encountered an error: $it" } ?:
    "Google's FIDO client returned an unexpected result"
) {

    // Private, so its lookup is reachable only through webIdlErrorName.
    private companion object ErrorCodeMapper {

        // Maps Google's FIDO error codes to WebIDL error names; null where there is none
        private fun dereferenceGoogleErrorCodeToWebIDLErrorName(code: ErrorCode): String? = when(code) {
            ErrorCode.NOT_ALLOWED_ERR -> "NotAllowedError"
            ErrorCode.NOT_SUPPORTED_ERR -> "NotSupportedError"
            ErrorCode.DATA_ERR -> "DataError"
            ErrorCode.CONSTRAINT_ERR -> "ConstraintError"
            ErrorCode.UNKNOWN_ERR -> "UnknownError"
            ErrorCode.ENCODING_ERR -> "EncodingError"
            ErrorCode.TIMEOUT_ERR -> "TimeoutError"
            ErrorCode.ABORT_ERR -> "AbortError"
            ErrorCode.NETWORK_ERR -> "NetworkError"
            ErrorCode.SECURITY_ERR -> "SecurityError"
            ErrorCode.INVALID_STATE_ERR -> "InvalidStateError"
            // The when is an expression, so every ErrorCode constant must appear; this one maps to
            // null.
            ErrorCode.ATTESTATION_NOT_PRIVATE_ERR -> null
        }
    }

    // Computed once at construction; null only for ATTESTATION_NOT_PRIVATE_ERR.
    public val webIdlErrorName: String? = dereferenceGoogleErrorCodeToWebIDLErrorName(gmsErrorCode)

}
