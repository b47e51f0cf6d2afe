/*
 * Fetches a URL with a plain GET and returns the body bytes. Any failure, whether a bad URL, an
 * I/O or timeout exception or a non-2xx status, collapses into null, and the connection is always
 * disconnected.
 */
package global.cloudcoin.qmail.native_

import java.net.HttpURLConnection
import java.net.URL

internal class DefaultQmailHttpProvider : QmailHttpProvider {
    override fun get(url: String, timeoutMs: Int): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                instanceFollowRedirects = true
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
            }

            // A 404 or an unfollowed 3xx yields null here without reading the body.
            if (connection.responseCode !in 200..299) {
                null
            } else {
                connection.inputStream.use { input -> input.readBytes() }
            }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }
}
