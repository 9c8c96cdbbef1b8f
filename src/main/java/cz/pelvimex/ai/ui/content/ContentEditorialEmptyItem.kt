/*
 * Shows one muted, padded line of placeholder text whose wording depends on whether any brands are
 * loaded.
 */
package cz.pelvimex.ai.ui.content

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

@Composable
internal fun ContentEditorialEmptyItem(viewModel: ContentEditorialViewModel) {
    Text(
        if (viewModel.brands.isEmpty()) {
            "Zatím žádné značky ani agenti. Přidejte je v dashboardu SENTRA."
        } else {
            "Žádné drafty ke schválení pro vybranou značku."
        },
        modifier = Modifier.padding(8.dp),
        color = hiroOnSurfaceMuted,
    )
}
