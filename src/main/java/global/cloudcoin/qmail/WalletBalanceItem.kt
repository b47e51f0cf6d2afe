/*
 * Wraps a wallet balance and its click callback as a lazy-list item, drawn as a
 * FolderWalletBalancePill with 20 dp horizontal and 16 dp vertical padding.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WalletBalanceItem(
    private val balance: WalletBalance,
    private val onWalletClick: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = FolderWalletBalancePill(balance, onWalletClick, Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
}
