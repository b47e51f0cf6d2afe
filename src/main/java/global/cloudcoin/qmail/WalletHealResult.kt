/*
 * Immutable record of a completed step count, a timeout flag and a list of WalletHealSummary
 * entries.
 */
package global.cloudcoin.qmail

data class WalletHealResult(
    val stepsCompleted: Int,
    val timedOut: Boolean,
    val wallets: List<WalletHealSummary>
)
