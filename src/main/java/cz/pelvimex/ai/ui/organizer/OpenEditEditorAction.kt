/*
 * Binds one OrganizerEvent to a no-argument callback that passes it to openEditEditor on the view
 * model.
 */
package cz.pelvimex.ai.ui.organizer

import cz.pelvimex.ai.data.api.OrganizerEvent

internal class OpenEditEditorAction(
        private val viewModel: OrganizerViewModel,
        private val event: OrganizerEvent,
    ) : () -> Unit {
        override fun invoke() {
            viewModel.openEditEditor(event)
        }
    }
