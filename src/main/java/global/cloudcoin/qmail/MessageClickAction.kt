package global.cloudcoin.qmail

// Click handler bound to a single message row
internal class MessageClickAction(private val onMessageClick: (MailMessageSummary) -> Unit, private val message: MailMessageSummary) : () -> Unit {
    /**
     * Binds one message so the row passes a no-argument callback without capturing a fresh lambda.
     */
    override fun invoke() {
        onMessageClick(message)
    }
}
