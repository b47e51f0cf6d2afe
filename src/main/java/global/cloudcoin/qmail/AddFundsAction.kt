package global.cloudcoin.qmail

/**
 * Zero-argument bound reference to WalletViewModel.addFunds; the receiver must be a
 * WalletViewModel or the cast in invoke fails.
 */
internal class AddFundsAction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (this.receiver as WalletViewModel).addFunds()
    }
}
