package global.cloudcoin.qmail.ui.components

/** Three-state ping result for a server status dot. */
enum class ServerDotStatus { Online, Offline, Unknown }
