/*
 * Validates payment card form fields and returns a CardFormConstants error message for each bad
 * field, or null when the field passes. Card length and CVV rules depend on the brand chosen by
 * detectCardType, which scans the shared cardTypes list in order and takes the first prefix match.
 * validateAll runs the single-field checks, adds the postal code check only in some cases, and
 * returns just the failing fields keyed by name.
 */
package cloud.brilebex.msdk.tokenization

import java.util.Calendar

object CardFormValidator {

    fun validateCardNumber(cardNumber: String): String? {
        // Spaces are stripped, so formatted input such as "4111 1111 1111 1111" is checked as 16
        // digits.
        val cleanCardNumber = cardNumber.trim().replace(" ", "")

        // A number with no known prefix falls back to the default type, which allows only 16
        // digits.
        val cardType = detectCardType(cleanCardNumber) ?: defaultCardType

        // Format and length are checked before Luhn, so isValidCardNumber only receives digits
        // from here.
        if (cleanCardNumber.isEmpty() ||
            !cleanCardNumber.matches(Regex("^[0-9]+$")) ||
            cleanCardNumber.length !in cardType.validLengths) {
            return CardFormConstants.ERROR_INVALID_CARD_NUMBER
        }

        if (!isValidCardNumber(cleanCardNumber)) {
            return CardFormConstants.ERROR_INVALID_CARD_LUHN
        }

        return null
    }

    // Luhn checksum: every second digit from the right is doubled
    fun isValidCardNumber(cardNumber: String): Boolean {
        var sum = 0
        var alternate = false

        // Expects digits only, since toInt throws NumberFormatException on any other character.
        cardNumber.reversed().forEach { char ->
            var n = char.toString().toInt()
            if (alternate) {
                n *= 2
                if (n > 9) {
                    // For a doubled digit above 9 this equals adding its two digits: 7 doubles to
                    // 14, and 14 % 10 + 1 gives 5. For "18", reversed as "81", 8 adds 8 and 1
                    // doubles to 2, so the sum is 10 and the number passes.
                    n = (n % 10) + 1
                }
            }
            sum += n
            alternate = !alternate
        }

        return sum % 10 == 0
    }

    fun validateExpiryMonth(month: String): String? {
        val cleanMonth = month.trim()

        val monthInt = cleanMonth.toIntOrNull()
        if (cleanMonth.isEmpty() ||
            cleanMonth.length != CardFormConstants.EXPIRY_MONTH_LENGTH ||
            monthInt == null ||
            monthInt !in 1..12) {
            return CardFormConstants.ERROR_INVALID_EXPIRY_MONTH
        }

        return null
    }

    fun validateExpiryYear(year: String, month: String): String? {
        val cleanMonth = month.trim()
        val cleanYear = year.trim()
        val monthInt = cleanMonth.toIntOrNull()
        val yearInt = cleanYear.toIntOrNull()

        if (cleanMonth.isEmpty() ||
            cleanYear.isEmpty() ||
            cleanMonth.length != CardFormConstants.EXPIRY_MONTH_LENGTH ||
            monthInt == null ||
            monthInt !in 1..12 ||
            cleanYear.length != CardFormConstants.EXPIRY_YEAR_LENGTH ||
            yearInt == null
        ) {
            return CardFormConstants.ERROR_INVALID_EXPIRY_DATE
        }

        val currentDate = Calendar.getInstance()
        val currentYear = currentDate.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so January becomes 1 to compare with the 1..12 input
        // month.
        val currentMonth = currentDate.get(Calendar.MONTH) + 1

        // A card expiring in the current month and year still passes; only an earlier month or
        // year fails.
        if (yearInt < currentYear || (yearInt == currentYear && monthInt < currentMonth)) {
            return CardFormConstants.ERROR_INVALID_EXPIRY_DATE
        }

        return null
    }

    fun detectCardType(cardNumber: String): CardType? {
        val cleanCardNumber = cardNumber.replace(" ", "")
        // The first match wins, so list order matters: a 6304 prefix is reported as laser, never
        // maestro.
        return cardTypes.firstOrNull { it.pattern.containsMatchIn(cleanCardNumber) }
    }

    fun validateCVV(cvv: String, cardNumber: String): String? {
        // A blank CVV is reported before a blank card number, so only one of the two messages is
        // returned.
        if (cvv.isBlank()) {
            return CardFormConstants.REQUIRED_CVV
        }

        if (cardNumber.isBlank()) {
            return CardFormConstants.REQUIRED_CARD_NUMBER
        }

        val cardType = detectCardType(cardNumber)
        // The length comes from the brand name: 4 digits for amex, 3 for every other or unknown
        // brand.
        val expectedLength = if (cardType?.name == "amex") 4 else 3

        if (cvv.length != expectedLength || !Regex("\\d{$expectedLength}").matches(cvv)) {
            return CardFormConstants.ERROR_INVALID_CVV
        }

        return null
    }

    fun validatePostalCode(postalCode: String, postalCodeFormat: String? = null): String? {
        val cleanPostalCode = postalCode.trim()

        // "us" in any letter case requires exactly five digits; any other or null format accepts 2
        // to 15 characters of any kind.
        if (postalCodeFormat?.lowercase() == "us") {
            if (!cleanPostalCode.matches(Regex("^\\d{5}$"))) {
                return CardFormConstants.ERROR_INVALID_POSTAL_CODE
            }
        } else {
            if (cleanPostalCode.isEmpty() || cleanPostalCode.length < 2 || cleanPostalCode.length > 15) {
                return CardFormConstants.ERROR_INVALID_POSTAL_CODE
            }
        }

        return null
    }

    fun validateAll(cardNumber: String, month: String, year: String, cvv: String,
                   postalCode: String? = null,
                   postalCodeRequired: Boolean = false,
                   postalCodeFormat: String? = null): Map<String, String> {
        val errors = mutableMapOf(
            "pan" to validateCardNumber(cardNumber),
            "expiryDate" to validateExpiryYear(year, month),
            "cvv" to validateCVV(cvv, cardNumber)
        )

        // A null postal code is never checked, even when required; an empty one is checked only
        // when required, and then it fails.
        if (postalCode != null && (postalCode.isNotEmpty() || postalCodeRequired)) {
            errors["postalCode"] = validatePostalCode(postalCode, postalCodeFormat)
        }

        // Passing fields hold null and are dropped, so an empty map means the whole form is valid.
        return errors.filterValues { it != null }.mapValues { it.value as String }
    }
}
