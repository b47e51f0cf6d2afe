package global.cloudcoin.qmail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FolderListStatusItem(
    private val state: State<FolderListUiState>,
) {
    /**
     * Error and refresh indicator are independent, so both can show at once while a refresh
     * follows a failure.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        state.value.error?.let { InlineError(it, Modifier.padding(20.dp)) }
        if (state.value.refreshing) LoadingInline("Refreshing folders", Modifier.padding(20.dp))
    }
}
