package global.cloudcoin.qmail.native_

/**
 * Implementations must return null instead of throwing.
 */
interface QmailHttpProvider {
    /**
     * Performs an HTTP GET. Returns the response body, or null when the request fails.
     */
    fun get(url: String, timeoutMs: Int): ByteArray?
}
