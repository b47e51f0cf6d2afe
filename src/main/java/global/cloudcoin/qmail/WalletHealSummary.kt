/*
 * Outcome of healing one wallet: skip and timeout flags, steps completed, fracked counts and final
 * balance.
 */
package global.cloudcoin.qmail

data class WalletHealSummary(
    val wallet: String,
    val skippedEmpty: Boolean,
    val stepsCompleted: Int,
    val timedOut: Boolean,
    val frackedFound: Long,
    val frackedFixed: Long,
    val finalBalance: WalletBalance,
)
