package global.cloudcoin.qmail

/** The outcome of one diagnostics sync pass. */
internal data class DiagnosticsSyncResult(
    val newMailCount: Int,
    val downloadedCount: Int,
    val timedOut: Boolean,
    val servers: List<ServerStatus>,
)
