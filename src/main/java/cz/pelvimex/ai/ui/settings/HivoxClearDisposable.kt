/*
 * Resets the shared HivoxSluzba.otevrene to an empty string when its Compose effect is disposed.
 */
package cz.pelvimex.ai.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import cz.pelvimex.ai.push.HivoxSluzba

internal class HivoxClearDisposable : DisposableEffectResult {
    override fun dispose() {
        HivoxSluzba.otevrene = ""
    }
}
