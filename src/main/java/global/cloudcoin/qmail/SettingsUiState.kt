/*
 * Settings screen snapshot; the defaults mean idle, no identity, no error, and no version yet.
 */
package global.cloudcoin.qmail

data class SettingsUiState(
  val loading: Boolean = false,
  val versionName: String = "",
  val versionCode: Int = 0,
  val abiVersion: Int? = null,
  val identityAddress: String? = null,
  val identityPresent: Boolean = false,
  val error: String? = null,
)
