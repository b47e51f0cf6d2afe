package global.cloudcoin.qmail

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference to WalletViewModel.addFunds; the receiver must be a
 * WalletViewModel or the cast in invoke fails.
 */
internal class MailboxScreensWalletScreenClosure3x1x2x1(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    WalletViewModel::class.java,
    "addFunds",
    "addFunds()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as WalletViewModel).addFunds()
    }
}
