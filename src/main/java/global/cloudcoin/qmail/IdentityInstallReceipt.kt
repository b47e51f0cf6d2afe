/*
 * Pairs an identity address with its serial number.
 */
package global.cloudcoin.qmail

data class IdentityInstallReceipt(
    val address: String,
    val serialNumber: Long,
)
