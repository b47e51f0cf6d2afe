package global.cloudcoin.qmail

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

class WalletSecureFlagDisposal(private val window: Window?) : DisposableEffectResult {

  /**
   * Leaving the composition removes the flag again, and a null window is skipped.
   */
  override fun dispose() {
    // 8192 is WindowManager.LayoutParams.FLAG_SECURE
    window?.clearFlags(8192)
  }
}
