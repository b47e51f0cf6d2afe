/*
 * Identity status from the repository: a present flag, a reason, and nullable details.
 */
package global.cloudcoin.qmail

data class IdentitySummary(
    val present: Boolean,
    val reason: String,
    val address: String? = null,
    val serialNumber: Long? = null,
    val denominationCode: Int? = null,
    val denomination: Double? = null,
)
