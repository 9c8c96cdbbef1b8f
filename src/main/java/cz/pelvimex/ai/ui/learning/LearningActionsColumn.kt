/*
 * Lays out the learning screen's control panel: a heading, then a one-line summary of the view
 * model's control mode and enabled flag, then either a progress indicator or three full-width
 * action buttons. Two of the buttons call the research and learning methods on LearningViewModel
 * directly. The third opens the system photo picker through a launcher that the caller creates and
 * passes in, so the picked images come back to the caller's result callback rather than to this
 * composable.
 */
package cz.pelvimex.ai.ui.learning

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroAccent

@Composable
internal fun ColumnScope.LearningActionsColumn(
    viewModel: LearningViewModel,
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Ovládání", style = MaterialTheme.typography.labelMedium, color = hiroAccent)
        // A null controlMode prints "—", and only a controlEnabled of exactly true counts as
        // active, so both null and false give "neaktivní"; for example, a null mode with a null
        // flag reads "Režim: — · neaktivní".
        Text(
            "Režim: ${viewModel.controlMode ?: "—"} · ${if (viewModel.controlEnabled == true) "aktivní" else "neaktivní"}",
            style = MaterialTheme.typography.bodySmall,
        )
        // While an action runs, only a progress indicator is shown instead of the buttons
        if (viewModel.isActionRunning) {
            CircularProgressIndicator(modifier = Modifier.padding(vertical = 4.dp), color = hiroAccent)
        } else {
            Button(onClick = { viewModel.runAutonomousResearch() }, modifier = Modifier.fillMaxWidth()) {
                Text("Autonomous research now")
            }
            OutlinedButton(onClick = { viewModel.runLearningAlgorithm() }, modifier = Modifier.fillMaxWidth()) {
                Text("Run online learning algorithm")
            }
            // The request limits the picker to images only; the launcher's contract, and what
            // happens to the returned URI list, are decided where pickImages is registered.
            OutlinedButton(
                onClick = {
                    pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Images")
            }
        }
    }
}
