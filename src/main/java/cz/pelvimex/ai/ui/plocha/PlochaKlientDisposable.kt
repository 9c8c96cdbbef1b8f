/*
 * Calls ukonci on the held PlochaKlient when Compose disposes the effect that returned this
 * result.
 */
package cz.pelvimex.ai.ui.plocha

import androidx.compose.runtime.DisposableEffectResult

import cz.pelvimex.ai.data.plocha.PlochaKlient

class PlochaKlientDisposable(private val klient: PlochaKlient) : DisposableEffectResult {
    override fun dispose() {
        klient.ukonci()
    }
}
