package global.cloudcoin.qmail

/**
 * Function reference of arity 1 bound to a WalletViewModel's updateAddFundsLockerCode.
 */
internal class UpdateAddFundsLockerCodeAction(private val viewModel: WalletViewModel) : (String) -> Unit {
    override fun invoke(lockerCode: String) {
        // The string is passed on as is, with no trimming or validation here.
        viewModel.updateAddFundsLockerCode(lockerCode)
    }
}
