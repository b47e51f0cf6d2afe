/*
 * Immutable record holding a locker code, exported value and coin counts, a change flag and a
 * WalletBalance.
 */
package global.cloudcoin.qmail

data class WalletExportReceipt(
    val lockerCode: String,
    val valueExported: Long,
    val coinsExported: Long,
    val changeMade: Boolean,
    val balance: WalletBalance
)
