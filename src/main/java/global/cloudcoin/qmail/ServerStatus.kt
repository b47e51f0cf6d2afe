/*
 * Holds one server's request outcome: attempted, reachable, timed out, result code.
 */
package global.cloudcoin.qmail

internal data class ServerStatus(
  val raidaId: Int,
  val attempted: Boolean,
  val reachable: Boolean,
  val timedOut: Boolean,
  val resultCode: Int,
)
