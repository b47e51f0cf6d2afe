/*
 * Lazy list item that renders one send result as a card with 20 dp padding on every side.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SendResultItem(
    private val result: SendResult,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = SendResultCard(result, Modifier.padding(20.dp))
}
