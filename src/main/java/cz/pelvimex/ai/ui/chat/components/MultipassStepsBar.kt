package cz.pelvimex.ai.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MultipassUi
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface

/**
 * Kroky multi-pass plánu s jejich stavem. Nothing renders for a null plan or an inactive plan
 * without steps. The continue button shows while the plan waits for the user and is not blocked.
 */
@Composable
fun MultipassStepsBar(
    plan: MultipassUi?,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = plan ?: return
    if (!p.active && p.steps.isEmpty()) return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(hiroSurface, RoundedCornerShape(10.dp))
            .border(1.dp, hiroOnSurfaceMuted.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        Text(
            p.label.ifBlank { "Multi-pass plán" },
            color = hiroAccent,
            style = MaterialTheme.typography.labelLarge,
        )
        // A total of 0 hides the counter, as in the codegen bar.
        if (p.total > 0) {
            Text(
                "Hotovo ${p.completedCount}/${p.total}",
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        p.steps.forEach { step ->
            val mark = when (step.status) {
                "done" -> "✓"
                "running", "active" -> "▶"
                "error", "failed" -> "✗"
                else -> "○"
            }
            Text(
                "$mark ${step.index + 1}. ${step.title}",
                style = MaterialTheme.typography.bodySmall,
                color = if (step.status == "done") hiroOnSurfaceMuted else MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        if (p.orchestratorBlocked) {
            Text(
                "Orchestrátor blokuje: ${p.orchestratorBlockReason ?: "bez důvodu"}",
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        if (p.awaitingContinue && !p.orchestratorBlocked) {
            TextButton(onClick = onContinue, modifier = Modifier.padding(top = 4.dp)) {
                Text("Pokračovat na další krok")
            }
        }
    }
}
