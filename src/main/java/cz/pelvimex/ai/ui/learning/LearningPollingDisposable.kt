/*
 * Ties the learning view model's polling to a Compose disposable effect, stopping polling when the
 * effect is disposed.
 */
package cz.pelvimex.ai.ui.learning

import androidx.compose.runtime.DisposableEffectResult

class LearningPollingDisposable(
    private val viewModel: LearningViewModel,
) : DisposableEffectResult {
    override fun dispose() = viewModel.stopPolling()
}
