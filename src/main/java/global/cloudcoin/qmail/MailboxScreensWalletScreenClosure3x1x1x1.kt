package global.cloudcoin.qmail

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference of arity 1 bound to a WalletViewModel; invoke casts the receiver, so a
 * receiver of any other type throws ClassCastException.
 */
internal class MailboxScreensWalletScreenClosure3x1x1x1(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    WalletViewModel::class.java,
    "updateAddFundsLockerCode",
    "updateAddFundsLockerCode(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(lockerCode: String) {
        (this.receiver as WalletViewModel).updateAddFundsLockerCode(lockerCode)
    }
}
