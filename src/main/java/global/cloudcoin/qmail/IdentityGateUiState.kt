/*
 * Current gate phase plus an optional error message; it starts in Checking.
 */
package global.cloudcoin.qmail

data class IdentityGateUiState(
    val phase: IdentityGatePhase = IdentityGatePhase.Checking,
    val error: String? = null,
)
