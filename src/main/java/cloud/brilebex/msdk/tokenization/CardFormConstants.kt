/*
 * Shared constants for the card form: error codes, host URL templates, field placeholders, default
 * styling, field lengths and validation patterns.
 */
package cloud.brilebex.msdk.tokenization

object CardFormConstants {

    // Validation error messages
    const val ERROR_ALL_FIELDS_REQUIRED = "All fields are mandatory"
    const val ERROR_INVALID_CARD_NUMBER = "invalid_length"
    const val ERROR_INVALID_CARD_LUHN = "invalid_luhn"
    /**
     * The month, year and date error constants share one code, so a caller cannot tell which
     * expiry part failed from the value alone.
     */
    const val ERROR_INVALID_EXPIRY_MONTH = "invalid_expiration_date"
    const val ERROR_INVALID_EXPIRY_YEAR = "invalid_expiration_date"
    const val ERROR_INVALID_EXPIRY_DATE = "invalid_expiration_date"
    const val ERROR_INVALID_CVV = "invalid_format"
    const val ERROR_INVALID_POSTAL_CODE = "invalid_format"
    const val ERROR_INTEGRATION_KEY_REQUIRED = "integration_key_missing"
    const val ERROR_GATEWAY_HOST_REQUIRED = "gateway_host_missing"
    const val ERROR_TOKENIZATION_HOST_REQUIRED = "integration_host_missing"

    /**
     * These aliases reuse the invalid-value codes, so a missing field reports the same code as a
     * malformed one.
     */
    const val REQUIRED_CARD_NUMBER = ERROR_INVALID_CARD_NUMBER
    const val REQUIRED_CVV = ERROR_INVALID_CVV
    const val REQUIRED_MONTH = ERROR_INVALID_EXPIRY_MONTH
    const val REQUIRED_YEAR = ERROR_INVALID_EXPIRY_YEAR

    // API URLs
    const val DEFAULT_GATEWAY_HOST = "https://{GATEWAY_HOST}"
    /**
     * CardFormService.getUpdatedTokenHost replaces the literal "{TOKENIZATION_HOST}" text. A blank
     * value leaves the template as is, which isURLNotSet then detects.
     */
    const val DEFAULT_TOKENIZATION_HOST = "https://{TOKENIZATION_HOST}"

    // Placeholder values
    const val CARD_NUMBER_PLACEHOLDER = "Card Number"
    const val EXPIRY_MONTH_PLACEHOLDER = "MM"
    const val EXPIRY_YEAR_PLACEHOLDER = "YYYY"
    const val CVV_PLACEHOLDER = "CVC"
    const val POSTAL_CODE_PLACEHOLDER = "ZIP"

    // Default values
    const val DEFAULT_FONT_SIZE = 15f
    const val DEFAULT_PLACEHOLDER_COLOR = "#CCCCCC"

    // Field lengths
    const val EXPIRY_MONTH_LENGTH = 2
    const val EXPIRY_YEAR_LENGTH = 4

    // Regex patterns
    const val DIGITS_ONLY_REGEX = "^[0-9]+$"
    /**
     * Accepts only three or four digits: "123" and "1234" match, while "12" fails.
     */
    const val CVV_REGEX = "^[0-9]{3,4}$"

    // Card icon dimensions
    const val CARD_ICON_WIDTH = 24
    const val CARD_ICON_HEIGHT = 16
}
