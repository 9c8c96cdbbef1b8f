/*
 * Renders a status card for a server-side code-generation job from a CodegenJobUi. The card turns
 * the job's status string into a Czech label, a border tint and a progress spinner, then adds
 * optional detail lines. Two private path checks classify the job's folder as Android or web. That
 * result, together with a done status and a non-blank folder, decides which deploy, build and
 * export buttons appear. Each action is a caller-supplied callback, so a null callback hides its
 * button, and deployBusy disables every shown button at once.
 */
package cz.pelvimex.ai.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.CodegenJobUi
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface

/**
 * Matches substrings of the path text rather than checking files on disk, and a null path becomes
 * empty and yields false; for example, "/srv/x/app/src" counts as Android.
 */
private fun isAndroidCodegenFolder(folderPath: String?): Boolean {
    val p = folderPath.orEmpty()
    return p.contains("build.gradle") || p.contains("/app/")
}

/**
 * Independent of the Android check, so one path can satisfy both. Then the web and build buttons
 * both appear while the SSH buttons stay hidden.
 */
private fun isWebCodegenFolder(folderPath: String?): Boolean {
    val p = folderPath.orEmpty()
    return p.contains("package.json") || p.contains("next.config")
}

// FlowRow is still marked experimental in this Compose version.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CodegenJobBar(
    ui: CodegenJobUi?,
    onClick: (() -> Unit)? = null,
    onDeploySshDry: (() -> Unit)? = null,
    onDeploySshProd: (() -> Unit)? = null,
    onDeployPaasDry: (() -> Unit)? = null,
    onDeployPaasProd: (() -> Unit)? = null,
    onBuildApk: (() -> Unit)? = null,
    onBuildAab: (() -> Unit)? = null,
    onExportCi: (() -> Unit)? = null,
    onOpenVisual: (() -> Unit)? = null,
    deployNote: String? = null,
    deployBusy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // A null ui renders nothing at all.
    val job = ui ?: return
    // Any status outside these three counts as in progress, which later adds the spinner.
    val terminal = job.status in setOf("done", "error", "cancelled")
    // A non-terminal job renders only when it is active or readOnly, while a terminal job renders
    // regardless of those flags.
    if (!job.active && !job.readOnly && !terminal) return

    // Requiring a non-null onClick here is what makes the onClick!! in the modifier chain below
    // succeed.
    val clickable = job.status == "done" && onClick != null
    val label = when (job.status) {
        "queued" -> "Generuji kód na serveru…"
        "launching" -> "SENTRA Code běží…"
        "running" -> "SENTRA Code běží…"
        "already_running" -> "Generuji kód na serveru…"
        "done" -> when {
            // Branch order matters: failed validation outranks the fix_scheduled marker and any
            // notification. A null validationOk is not treated as a failure.
            job.validationOk == false -> "Kód hotový — validace selhala, běží oprava"
            job.orchestratorBlocked == "fix_scheduled" -> "Opravný pass na serveru…"
            // A non-blank server notification replaces the default done text only when neither
            // earlier case applies.
            !job.notification.isNullOrBlank() -> job.notification
            else -> "Kód hotový"
        }
        "error" -> "Generování selhalo"
        "cancelled" -> "Generování zrušeno"
        else -> job.status
    }

    // Failed validation gets the strongest tint (0.65), error or cancelled 0.55, a normal done
    // 0.45, and any other status 0.3.
    val borderColor = when (job.status) {
        "done" -> if (job.validationOk == false) {
            hiroOnSurfaceMuted.copy(alpha = 0.65f)
        } else {
            hiroOnSurfaceMuted.copy(alpha = 0.45f)
        }
        "error", "cancelled" -> hiroOnSurfaceMuted.copy(alpha = 0.55f)
        else -> hiroOnSurfaceMuted.copy(alpha = 0.3f)
    }

    // Gates the whole action row, so no button shows before the job is done or while it has no
    // folder path.
    val codeReady = job.status == "done" && !job.folderPath.isNullOrBlank()
    val androidProject = isAndroidCodegenFolder(job.folderPath)
    val webProject = isWebCodegenFolder(job.folderPath)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (clickable) Modifier.clickable(onClick = onClick!!) else Modifier)
            .background(hiroSurface, RoundedCornerShape(10.dp))
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        // A blank title falls back to the product name.
        Text(
            job.title.ifBlank { "SENTRA Code" },
            color = hiroAccent,
            style = MaterialTheme.typography.labelLarge,
        )
        // Shown only when stepTotal is positive, and stepIndex is printed as given, so 3 of 5
        // reads "Krok 3/5".
        if (job.stepTotal > 0) {
            Text(
                "Krok ${job.stepIndex}/${job.stepTotal}",
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Text(
            label,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // Blank codes are dropped, so only a real orchestrator code adds a line.
        job.orchestratorBlocked?.takeIf { it.isNotBlank() }?.let { code ->
            Text(
                "Orchestrátor: $code",
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Uses the same terminal set as the visibility check above.
        if (!terminal) {
            CircularProgressIndicator(
                modifier = Modifier.padding(top = 8.dp),
                strokeWidth = 2.dp,
            )
        }
        job.gitTag?.takeIf { it.isNotBlank() }?.let { tag ->
            Text(
                "Git tag: $tag",
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        job.previewUrl?.takeIf { it.isNotBlank() }?.let { url ->
            Text(
                "Náhled: $url",
                color = hiroAccent,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Unlike the buttons, the path line appears in every status, including error.
        if (!job.folderPath.isNullOrBlank()) {
            Text(
                job.folderPath,
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // The hint shares the clickable condition with the modifier, so it appears only when a tap
        // does something.
        if (clickable) {
            Text(
                "Klepněte pro zobrazení souborů →",
                color = hiroAccent,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        if (codeReady) {
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // SSH deploys are offered for every non-Android folder, including ones that match
                // neither check.
                if (!androidProject) {
                    onDeploySshDry?.let {
                        TextButton(onClick = it, enabled = !deployBusy) { Text("SSH dry") }
                    }
                    onDeploySshProd?.let {
                        TextButton(onClick = it, enabled = !deployBusy) { Text("SSH prod") }
                    }
                }
                // The editor and Convex deploys require a web marker in the path.
                if (webProject) {
                    onOpenVisual?.let {
                        TextButton(onClick = it, enabled = !deployBusy) { Text("Editor") }
                    }
                    onDeployPaasDry?.let {
                        TextButton(onClick = it, enabled = !deployBusy) { Text("Convex dry") }
                    }
                    onDeployPaasProd?.let {
                        TextButton(onClick = it, enabled = !deployBusy) { Text("Convex prod") }
                    }
                }
                // Package builds appear only for Android folders.
                if (androidProject) {
                    onBuildApk?.let {
                        TextButton(onClick = it, enabled = !deployBusy) { Text("APK") }
                    }
                    onBuildAab?.let {
                        TextButton(onClick = it, enabled = !deployBusy) { Text("AAB") }
                    }
                }
                // The CI export appears for every project type once the code is ready.
                onExportCi?.let {
                    TextButton(onClick = it, enabled = !deployBusy) { Text("CI") }
                }
            }
        }
        // The note sits outside the codeReady block, so it still shows when the button row is
        // hidden.
        if (!deployNote.isNullOrBlank()) {
            Text(
                deployNote,
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
