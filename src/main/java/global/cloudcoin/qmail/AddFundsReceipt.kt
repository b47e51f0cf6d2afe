/*
 * Records how many coins an add-funds operation found, added and marked fracked, plus the
 * resulting balance.
 */
package global.cloudcoin.qmail

data class AddFundsReceipt(
    val coinsFound: Long,
    val coinsAdded: Long,
    val coinsFracked: Long,
    val balance: WalletBalance,
)
