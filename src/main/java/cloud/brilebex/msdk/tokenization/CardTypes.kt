/*
 * Lists the recognized card brands as prefix patterns, which detectCardType checks in this order,
 * so narrower prefixes must come before broader ones, such as visa_electron before visa.
 */
package cloud.brilebex.msdk.tokenization

val cardTypes = listOf(
    CardType("amex", Regex("^3[47]"), listOf(15), 4),
    CardType("diners", Regex("^3[0689]"), listOf(14), 3),
    CardType("jcb", Regex("^35(2[89]|[3-8][0-9])"), listOf(16), 3),
    CardType("laser", Regex("^(6304|670[69]|6771)"), listOf(16, 17, 18, 19), 3),
    CardType("visa_electron", Regex("^(4026|417500|4508|4844|491[37])"), listOf(16), 3),
    CardType("visa", Regex("^4"), listOf(16), 3),
    CardType("mastercard", Regex("^5[1-5]"), listOf(16), 3),
    CardType("maestro", Regex("^(5018|5020|5038|6304|6759|676[1-3])"), listOf(12, 13, 14, 15, 16, 17, 18, 19), 3),
    CardType("discover", Regex("^(6011|622(12[6-9]|1[3-9][0-9]|[2-8][0-9]{2}|9[0-1][0-9]|92[0-5])|64[4-9]|65)"), listOf(16), 3)
)

/**
 * Used when no prefix matches; its pattern matches anything, and it allows only 16 digits.
 */
val defaultCardType = CardType("default", Regex(".*"), listOf(16), 3)
