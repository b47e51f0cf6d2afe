/*
 * Renders the wallet screen body as a composable function object. It reads the current
 * WalletUiState from stateDelegate, builds eight callbacks that send user actions to the
 * WalletViewModel or to the clipboard, and passes them with the state to WalletContent. Each
 * callback sits in its own replace group, so its remembered slot keeps a fixed position across
 * recompositions. Seven callbacks are keyed on the viewModel instance, and the copy callback is
 * keyed on the state holder and the context.
 */
package global.cloudcoin.qmail

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class WalletBody(private val viewModel: WalletViewModel, private val stateDelegate: State<WalletUiState>, private val context: Context) : Function2<Composer, Int, Unit> {

  override fun invoke(composer: Composer, changed: Int) {
    // When the low two bits of changed equal 2 and the composer permits skipping, the previous
    // output is kept and none of the callbacks below are rebuilt.
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-584923408, changed, -1, "global.cloudcoin.qmail.WalletScreen.<anonymous>.<anonymous> (MailboxScreens.kt:944)")
      }

      // Reading value here subscribes this body to the state, so each new WalletUiState recomposes
      // it.
      val state = stateDelegate.value

      // Each callback is remembered and only rebuilt when the objects it captures change.
      composer.startReplaceGroup(-313174273)
      // changedInstance compares by identity, so a different WalletViewModel replaces the stored
      // UpdateAddFundsLockerCodeAction. Composer.Empty means nothing has been stored yet, as on
      // the first composition.
      val addFundsLockerCodeChangeInvalid = composer.changedInstance(viewModel)
      var onAddFundsLockerCodeChange: Any? = composer.rememberedValue()
      if (addFundsLockerCodeChangeInvalid || onAddFundsLockerCodeChange == Composer.Empty) {
        onAddFundsLockerCodeChange = UpdateAddFundsLockerCodeAction(viewModel)
        composer.updateRememberedValue(onAddFundsLockerCodeChange)
      }
      composer.endReplaceGroup()

      composer.startReplaceGroup(-313172177)
      val addFundsInvalid = composer.changedInstance(viewModel)
      var onAddFunds: Any? = composer.rememberedValue()
      if (addFundsInvalid || onAddFunds == Composer.Empty) {
        onAddFunds = AddFundsAction(viewModel)
        composer.updateRememberedValue(onAddFunds)
      }
      composer.endReplaceGroup()

      composer.startReplaceGroup(-313170247)
      val exportAmountChangeInvalid = composer.changedInstance(viewModel)
      var onExportAmountChange: Any? = composer.rememberedValue()
      if (exportAmountChangeInvalid || onExportAmountChange == Composer.Empty) {
        // This bound method reference must fit Function1<String, Unit>, because WalletContent
        // receives it through that cast.
        onExportAmountChange = viewModel::updateExportAmount
        composer.updateRememberedValue(onExportAmountChange)
      }
      composer.endReplaceGroup()

      composer.startReplaceGroup(-313168398)
      val exportInvalid = composer.changedInstance(viewModel)
      var onExport: Any? = composer.rememberedValue()
      if (exportInvalid || onExport == Composer.Empty) {
        onExport = viewModel::exportFunds
        composer.updateRememberedValue(onExport)
      }
      composer.endReplaceGroup()

      composer.startReplaceGroup(-313166484)
      // Keyed on the state holder and the context rather than on the state value, so the lambda
      // survives state updates and still sees the latest receipt through stateDelegate.value.
      val copyExportLockerInvalid = composer.changed(stateDelegate) or composer.changedInstance(context)
      var onCopyExportLocker: Any? = composer.rememberedValue()
      if (copyExportLockerInvalid || onCopyExportLocker == Composer.Empty) {
        // The receipt is read when the lambda runs, not when it is built. With no receipt, a click
        // does nothing.
        onCopyExportLocker = {
          val exportReceipt = stateDelegate.value.exportReceipt
          if (exportReceipt != null) {
            copySensitiveLockerCode(context, exportReceipt.lockerCode)
          }
        }
        composer.updateRememberedValue(onCopyExportLocker)
      }
      composer.endReplaceGroup()

      composer.startReplaceGroup(-313159845)
      val dismissExportReceiptInvalid = composer.changedInstance(viewModel)
      var onDismissExportReceipt: Any? = composer.rememberedValue()
      if (dismissExportReceiptInvalid || onDismissExportReceipt == Composer.Empty) {
        onDismissExportReceipt = viewModel::dismissExportReceipt
        composer.updateRememberedValue(onDismissExportReceipt)
      }
      composer.endReplaceGroup()

      composer.startReplaceGroup(-313157998)
      val healInvalid = composer.changedInstance(viewModel)
      var onHeal: Any? = composer.rememberedValue()
      if (healInvalid || onHeal == Composer.Empty) {
        onHeal = viewModel::healWallets
        composer.updateRememberedValue(onHeal)
      }
      composer.endReplaceGroup()

      composer.startReplaceGroup(-313156171)
      val refreshBalanceInvalid = composer.changedInstance(viewModel)
      var onRefreshBalance: Any? = composer.rememberedValue()
      if (refreshBalanceInvalid || onRefreshBalance == Composer.Empty) {
        onRefreshBalance = viewModel::refreshBalance
        composer.updateRememberedValue(onRefreshBalance)
      }
      composer.endReplaceGroup()

      // Each cast assumes the remembered object has the function type named. A stored value of any
      // other type would throw ClassCastException here.
      WalletContent(state = state, onAddFundsLockerCodeChange = onAddFundsLockerCodeChange as Function1<String, Unit>, onAddFunds = onAddFunds as Function0<Unit>, onExportAmountChange = onExportAmountChange as Function1<String, Unit>, onExport = onExport as Function0<Unit>, onCopyExportLocker = onCopyExportLocker as Function0<Unit>, onDismissExportReceipt = onDismissExportReceipt as Function0<Unit>, onHeal = onHeal as Function0<Unit>, onRefreshBalance = onRefreshBalance as Function0<Unit>, modifier = null, composer = composer, changed = 0, default = 512)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
