package global.cloudcoin.qmail

/**
 * Zero-argument bound reference to WalletViewModel.addFunds.
 */
internal class AddFundsAction(private val viewModel: WalletViewModel) : () -> Unit {
    /**
     * Takes no arguments, so it can be passed straight in as an onClick handler.
     */
    override fun invoke() {
        viewModel.addFunds()
    }
}
