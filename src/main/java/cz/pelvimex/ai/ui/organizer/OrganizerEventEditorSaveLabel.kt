/*
 * Label content for the event editor's save button: it shows the in-progress text while isSaving
 * is true and the save text otherwise.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class OrganizerEventEditorSaveLabel(
    private val isSaving: Boolean,
) : @Composable (RowScope) -> Unit {
        @Composable
        override fun invoke(
            p1: RowScope,
        ) {
            Text(if (isSaving) "Ukládám…" else "Uložit")
        }
    }
