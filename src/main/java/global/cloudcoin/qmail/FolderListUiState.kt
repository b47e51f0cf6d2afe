/*
 * Immutable screen state: load flags, folder counts, an error message and an optional wallet
 * balance.
 */
package global.cloudcoin.qmail

data class FolderListUiState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val folders: List<FolderCount> = emptyList(),
    val error: String? = null,
    val walletBalance: WalletBalance? = null,
)
