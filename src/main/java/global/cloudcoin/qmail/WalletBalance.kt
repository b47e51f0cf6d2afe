/*
 * Immutable snapshot of Long counts and Double values for the bank and fracked groups, plus a
 * separate total value.
 */
package global.cloudcoin.qmail

data class WalletBalance(
    val bankCount: Long,
    val frackedCount: Long,
    val bankValue: Double,
    val frackedValue: Double,
    val totalValue: Double
)
