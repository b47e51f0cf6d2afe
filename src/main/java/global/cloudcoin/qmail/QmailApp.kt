/*
 * Application that lazily builds one mail client and a repository wrapping it, closing the client
 * on termination.
 */
package global.cloudcoin.qmail

import android.app.Application

class QmailApp : Application() {
    internal val qmailClient: QmailClient by lazy {
        QmailClient(this)
    }

    internal val qmailRepository: MailboxRepository by lazy {
        QmailRepository(qmailClient)
    }

    override fun onTerminate() {
        qmailClient.closeBlocking()
        super.onTerminate()
    }
}
