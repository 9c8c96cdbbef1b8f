/*
 * Lazy-list item that shows SchuzkaPanel, backed by a SchuzkaViewModel built from the Application
 * and the supplied MobileApi.
 */
package cz.pelvimex.ai.ui.organizer

import android.app.Application
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.MobileApi

internal class OrganizerSchuzkaItem(
        private val api: MobileApi,
    ) : @Composable (LazyItemScope) -> Unit {
        @Composable
        override fun invoke(p1: LazyItemScope) {
            val context = LocalContext.current
            val app = context.applicationContext as Application
            // viewModel() reuses the instance held by the current ViewModelStoreOwner across
            // recompositions, so the factory is used only when the view model is first created.
            val schuzkaVm: SchuzkaViewModel =
                viewModel(
                    factory = SchuzkaViewModel.factory(app, api),
                )
            SchuzkaPanel(schuzkaVm)
        }
    }
