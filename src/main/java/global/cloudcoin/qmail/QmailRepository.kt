package global.cloudcoin.qmail

/**
 * Sixty seconds, in milliseconds.
 */
const val DEFAULT_WALLET_HEAL_DEADLINE_MS = 60_000
