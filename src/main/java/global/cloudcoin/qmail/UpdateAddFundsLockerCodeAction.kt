package global.cloudcoin.qmail

/**
 * Function reference of arity 1 bound to a WalletViewModel; invoke casts the receiver, so a
 * receiver of any other type throws ClassCastException.
 */
internal class UpdateAddFundsLockerCodeAction(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(lockerCode: String) {
        (this.receiver as WalletViewModel).updateAddFundsLockerCode(lockerCode)
    }
}
