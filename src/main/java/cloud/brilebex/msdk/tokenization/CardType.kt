/*
 * Holds one card brand's prefix pattern, allowed number lengths and CVV length.
 */
package cloud.brilebex.msdk.tokenization

data class CardType(
    val name: String,
    val pattern: Regex,
    val validLengths: List<Int>,
    val cvvLength: Int
)
