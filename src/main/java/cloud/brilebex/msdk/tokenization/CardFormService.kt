package cloud.brilebex.msdk.tokenization

import com.dynatrace.android.callback.OkCallback

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlin.io.use

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

object CardFormService {

    /**
     * One shared client, so every call reuses the same connection pool and dispatcher threads.
     */
    private val client = OkHttpClient()


    /**
     * Fetches a tokenization key from the given token URL.
     * This function performs an asynchronous GET request and provides the tokenization key using callbacks.
     *
     * @param tokenURL The API endpoint to fetch the tokenization key.
     * @param onSuccess Callback invoked with the tokenization key on success.
     * @param onError Callback invoked with an error message on failure.
     */
    fun getToken(
        tokenURL: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Only the message reaches onError; the Failure's throwable is dropped here.
        getToken(tokenURL) { result ->
            when (result) {
                is ApiResult.Success -> onSuccess(result.data)
                is ApiResult.Failure -> onError(result.message)
            }
        }
    }

    /**
     *
     * Fetches a tokenization key from the given token URL.
     * This function performs an asynchronous GET request and provides the tokenization key using a generic callback.
     *
     * @param tokenURL The API endpoint to fetch the tokenization key.
     * @param callback A generic callback that returns either a success with the token or a failure with an error message.
     */
    fun getToken(
        tokenURL: String,
        callback: (ApiResult<String>) -> Unit
    ) {
        try {
            val request = Request.Builder()
                .url(tokenURL)
                .get()
                .build()

            // The call runs asynchronously; neither callback is on the caller's thread, so UI work
            // must be moved back to the main thread.
            OkCallback.enqueue(client.newCall(request), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Connection, timeout and cancellation failures arrive here and never reach
                    // onResponse.
                    callback(ApiResult.Failure("Network error: ${e.localizedMessage}", e))
                }

                override fun onResponse(call: Call, response: Response) {
                    // use is inline, so each return below leaves onResponse and the response is
                    // still closed.
                    response.use { resp ->
                        if (!resp.isSuccessful) {
                            // The body can be read only once; this branch returns before the
                            // second read below.
                            val errorBody = resp.body?.string()
                            callback(ApiResult.Failure("HTTP ${resp.code} error: ${errorBody ?: "no body"}"))
                            return
                        }

                        try {
                            val responseBody = resp.body?.string()
                            // A null or blank body becomes a Failure instead of an exception from
                            // JSONObject.
                            if (responseBody.isNullOrBlank()) {
                                callback(ApiResult.Failure("Empty response body"))
                                return
                            }
                            val json = JSONObject(responseBody)

                            // A missing or non-boolean success field counts as false.
                            if (json.optBoolean("success", false)) {
                                // With the null fallback, an absent key yields null; a blank key
                                // is rejected as well.
                                val tokenKey = json.optString("tokenizationKey", null)
                                if (!tokenKey.isNullOrBlank()) {
                                    callback(ApiResult.Success(tokenKey))
                                } else {
                                    callback(ApiResult.Failure("Missing tokenizationKey in response"))
                                }
                            } else {
                                callback(ApiResult.Failure("API returned success = false"))
                            }
                        } catch (e: Exception) {
                            // This catch also covers an IOException while reading the body, so
                            // errors always reach the callback.
                            callback(ApiResult.Failure("JSON parsing error: ${e.localizedMessage}", e))
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Request.Builder.url throws here for a malformed URL, so the callback then runs
            // before getToken returns.
            callback(ApiResult.Failure("Unexpected error: ${e.localizedMessage}", e))
        }
    }

    /**
     * Submits card data to the tokenization service.
     * This function performs a POST request with the provided card details.
     *
     * @param cardNumber The card number to submit.
     * @param month The expiration month of the card.
     * @param year The expiration year of the card.
     * @param cvv The CVV value of the card.
     * @param fullURL The endpoint the card data is posted to.
     * @param onSuccess Callback invoked with the success response as a JSONObject.
     * @param onError Callback invoked with an error message on failure.
     */
    fun submitCardData(
        cardNumber: String,
        month: String,
        year: String,
        cvv: String,
        fullURL: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        // Only the message reaches onError; the Failure's throwable is dropped here.
        submitCardData(cardNumber, month, year, cvv, fullURL) { result ->
            when (result) {
                is ApiResult.Success -> onSuccess(result.data)
                is ApiResult.Failure -> onError(result.message)
            }
        }
    }


    /**
     * Submits card data to the tokenization service.
     * This function performs a POST request with the provided card details and returns the result via callback.
     *
     * @param cardNumber The card number to submit.
     * @param month The expiration month of the card.
     * @param year The expiration year of the card.
     * @param cvv The CVV value of the card.
     * @param fullURL The endpoint the card data is posted to.
     * @param callback A generic callback that returns either a success with JSON response or a failure with an error message.
     */
    fun submitCardData(
        cardNumber: String,
        month: String,
        year: String,
        cvv: String,
        fullURL: String,
        callback: (ApiResult<JSONObject>) -> Unit
    ) {
        try {
            // FormBody form-encodes each value, so the fields need no manual escaping.
            val formBody = FormBody.Builder()
                .add("cardHolder", "")
                .add("month", month)
                .add("year", year)
                .add("pan", cardNumber)
                .add("cvv", cvv)
                .build()

            val request = Request.Builder()
                .url(fullURL)
                .post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build()

            OkCallback.enqueue(client.newCall(request), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(ApiResult.Failure("Network error: ${e.localizedMessage}", e))
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use { resp ->
                        if (!resp.isSuccessful) {
                            val errorBody = resp.body?.string()
                            callback(ApiResult.Failure("HTTP ${resp.code} error: ${errorBody ?: "no body"}"))
                            return
                        }

                        try {
                            val responseBody = resp.body?.string()
                            if (responseBody.isNullOrBlank()) {
                                callback(ApiResult.Failure("Empty response body"))
                                return
                            }
                            val json = JSONObject(responseBody)

                            if (json.optBoolean("success", false)) {
                                // The whole response object is passed on, not one extracted field.
                                callback(ApiResult.Success(json))
                            } else {
                                // The full JSON is put in the message so the server's reason is
                                // kept.
                                callback(ApiResult.Failure("API returned success = false: $json"))
                            }
                        } catch (e: Exception) {
                            callback(ApiResult.Failure("JSON parsing error: ${e.localizedMessage}", e))
                        }
                    }
                }
            })
        } catch (e: Exception) {
            callback(ApiResult.Failure("Unexpected error: ${e.localizedMessage}", e))
        }
    }

    /**
     * Updates the gateway host URL by encoding the provided value.
     * If the value is blank, it returns the default gateway host.
     *
     * @param value The gateway host value to be encoded.
     * @return The updated gateway host URL.
     */
    @Throws(UnsupportedEncodingException::class)
    fun getUpdatedGatewayHost(value: String): String {
        // A blank value returns the template with its placeholder intact, which isURLNotSet
        // detects.
        return if (value.isBlank()) {
            CardFormConstants.DEFAULT_GATEWAY_HOST
        } else {
            val encodedIntegrationKey = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
            CardFormConstants.DEFAULT_GATEWAY_HOST.replace("{GATEWAY_HOST}", encodedIntegrationKey)
        }
    }

    /**
     * Updates the token host URL by encoding the provided value.
     * If the value is blank, it returns the default token host.
     *
     * @param value The token host value to be encoded.
     * @return The updated token host URL.
     */
    @Throws(UnsupportedEncodingException::class)
    fun getUpdatedTokenHost(value: String): String {
        return if (value.isBlank()) {
            CardFormConstants.DEFAULT_TOKENIZATION_HOST
        } else {
            val encodedIntegrationKey = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
            CardFormConstants.DEFAULT_TOKENIZATION_HOST.replace(
                "{TOKENIZATION_HOST}",
                encodedIntegrationKey
            )
        }
    }

    /**
     * Generates the URI for fetching the tokenization key.
     *
     * @param integrationKey The integration key used in the URI.
     * @param gatewayHost The gateway host URL.
     * @return The constructed tokenization key URI.
     */
    fun getTokenURI(integrationKey: String, gatewayHost: String): String {
        val encodedIntegrationKey =
            URLEncoder.encode(integrationKey, StandardCharsets.UTF_8.toString())
        // gatewayHost must have no trailing slash; key "a b/c" encodes to "a+b%2Fc", giving
        // ".../integrated/getTokenizationKey/a+b%2Fc".
        return "$gatewayHost/integrated/getTokenizationKey/$encodedIntegrationKey"
    }

    /**
     * Generates the URI for processing a payment using the provided token.
     *
     * @param token The payment token used in the URI.
     * @param tokenizationHost The tokenization host URL.
     * @return The constructed payment URI.
     */
    fun getPaymentURI(token: String, tokenizationHost: String): String {
        val encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8.toString())
        // The token is encoded the same way: "t/1" gives
        // "$tokenizationHost/v1/t%2F1/tokenize/creditcard".
        return "$tokenizationHost/v1/$encodedToken/tokenize/creditcard"
    }

    /**
     * Sealed class to represent the result of API calls, either as a success or a failure.
     *
     * @param T The type of the data contained in a successful result.
     */
    sealed class ApiResult<out T> {
        data class Success<T>(val data: T) : ApiResult<T>()
        /**
         * Failure extends ApiResult<Nothing>, and because T is covariant one Failure fits any
         * ApiResult<T>.
         */
        data class Failure(val message: String, val throwable: Throwable? = null) :
            ApiResult<Nothing>()
    }

    /**
     * Checks if the given URL contains the specified host string.
     *
     * @param url The URL to check.
     * @param hostString The host string to search for within the URL.
     * @return True if the URL contains the host string, false otherwise.
     */
    fun isURLNotSet(url: String, hostString: String): Boolean {
        // True when the URL still holds a placeholder such as "{GATEWAY_HOST}", meaning no host
        // replaced it.
        return url.contains(hostString)
    }
}
