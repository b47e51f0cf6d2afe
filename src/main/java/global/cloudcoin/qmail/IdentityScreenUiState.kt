/*
 * Immutable screen state: loading flag, last identity summary, and error text.
 */
package global.cloudcoin.qmail

data class IdentityScreenUiState(
    val loading: Boolean = false,
    val identity: IdentitySummary? = null,
    val error: String? = null,
)
