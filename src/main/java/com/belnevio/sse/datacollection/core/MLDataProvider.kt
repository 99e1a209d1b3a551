/*
 * Builds a fixed scoring log for a given event type, with the same three canned results each time.
 * Only the timestamp and the event-type string vary between calls. getMLScoringLog takes the
 * current time, turns the enum into a string through getEventType, and nests three
 * MLScoringResults in MLScoring and then MLScoringLog. Any exception on that path is turned into
 * one fixed InMobileException.
 */
package com.belnevio.sse.datacollection.core

import com.belnevio.InMobileException
import com.belnevio.MLScoring
import com.belnevio.MLScoringLog
import com.belnevio.MLScoringResults
import com.belnevio.MMEConstants
import com.belnevio.MMEUtilities

/**
 * Generates dummy ML data in the expected format.
 */
object MLDataProvider {

    /**
     * Maps each MLEventType constant to its lowerCamelCase string, for example PASSWORD_FORGOT to
     * "passwordForgot". The when is used as an expression and has no else branch, so a new enum
     * constant will not compile until it gets its own branch here.
     */
    private fun getEventType(mlEventType: MMEConstants.MLEventType): String {
        return when (mlEventType) {
            MMEConstants.MLEventType.ACCOUNT_CREATE -> {
                "accountCreate"
            }
            MMEConstants.MLEventType.ACCOUNT_UPDATE -> {
                "accountUpdate"
            }
            MMEConstants.MLEventType.CHARGEBACK -> {
                "chargeback"
            }
            MMEConstants.MLEventType.GIFT_CARD_BALANCE -> {
                "giftCardBalance"
            }
            MMEConstants.MLEventType.LISTING_CREATE -> {
                "listingCreate"
            }
            MMEConstants.MLEventType.LISTING_UPDATE -> {
                "listingUpdate"
            }
            MMEConstants.MLEventType.LOGIN -> {
                "login"
            }
            MMEConstants.MLEventType.LOGOUT -> {
                "logout"
            }
            MMEConstants.MLEventType.PASSWORD_FORGOT -> {
                "passwordForgot"
            }
            MMEConstants.MLEventType.PASSWORD_UPDATE -> {
                "passwordUpdate"
            }
            MMEConstants.MLEventType.PAYMENT -> {
                "payment"
            }
            MMEConstants.MLEventType.TRANSFER -> {
                "transfer"
            }
            MMEConstants.MLEventType.USERNAME_FORGOT -> {
                "usernameForgot"
            }
            MMEConstants.MLEventType.VERIFICATION -> {
                "verification"
            }
            MMEConstants.MLEventType.WITHDRAWAL -> {
                "withdrawal"
            }
        }
    }

    /**
     * The returned log always holds exactly three results in a fixed order, so callers can rely on
     * that count and position.
     */
    @Throws(InMobileException::class)
    fun getMLScoringLog(mlEventType: MMEConstants.MLEventType): MLScoringLog {
        return try {
            // The time is formatted once and shared, so all three results carry the same timestamp
            // string.
            val formattedDateTime = MMEUtilities.getFormattedDateTime(System.currentTimeMillis())
            val eventType = getEventType(mlEventType)
            // The three results differ only in their numeric pair (50 and 1, 125 and 2, 150 and
            // 3), their version string, and the last argument. That argument is null for the first
            // result and an error message for the second and third.
            MLScoringLog(
                    "type",
                    MLScoring(
                            listOf(
                                    MLScoringResults(
                                            formattedDateTime,
                                            "prediction_value",
                                            50,
                                            1,
                                            "1.0",
                                            eventType,
                                            null
                                    ),
                                    MLScoringResults(
                                            formattedDateTime,
                                            "prediction_value",
                                            125,
                                            2,
                                            "model_version",
                                            eventType,
                                            "Failed to get model"
                                    ),
                                    MLScoringResults(
                                            formattedDateTime,
                                            "prediction_value",
                                            150,
                                            3,
                                            "model_version",
                                            eventType,
                                            "Unable to execute model, out of memory."
                                    )
                            )
                    )
            )
        } catch (e: Exception) {
            // Whatever failed inside the try, the caller gets this same code and message, and the
            // caught exception is not passed to it.
            throw InMobileException(
                    "MISSING_LOCAL_MODEL_SIGNATURES",
                    "25302",
                    "Local model signature file(s) are corrupt"
            )
        }
    }

}
