/*
 * Clears FLAG_SECURE from the window when its effect leaves composition. A null window leaves
 * nothing to clear.
 */
package global.cloudcoin.qmail

import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_SECURE

import androidx.compose.runtime.DisposableEffectResult

class WalletSecureFlagDisposal(private val window: Window?) : DisposableEffectResult {

  override fun dispose() {
    window?.clearFlags(FLAG_SECURE)
  }
}
