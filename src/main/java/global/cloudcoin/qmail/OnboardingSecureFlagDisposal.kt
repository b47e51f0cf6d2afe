/*
 * Disposal result that clears FLAG_SECURE from the window; with a null window it does nothing.
 */
package global.cloudcoin.qmail

import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.runtime.DisposableEffectResult

class OnboardingSecureFlagDisposal(private val window: Window?) : DisposableEffectResult {
    override fun dispose() = window?.clearFlags(FLAG_SECURE) ?: Unit
}
