/*
 * Immutable per-server record keyed by raidaId, holding attempted, reachable and timeout flags
 * plus an Int result code.
 */
package global.cloudcoin.qmail

data class SyncServerStatus(
    val raidaId: Int,
    val attempted: Boolean,
    val reachable: Boolean,
    val timedOut: Boolean,
    val resultCode: Int
)
