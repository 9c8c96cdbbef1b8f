/*
 * Shows a panel that drives SchuzkaViewModel: a single button starts or stops recording through
 * vm.prepniNahravani(), and the rest of the panel shows the view model's state (nahrava, odesila,
 * hlaska, chyba, vysledek, surovyPrepis). The only state the panel keeps itself is bezMikrofonu,
 * set from the microphone permission result, and the expand flag of the raw transcript.
 */
package cz.pelvimex.ai.ui.organizer

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** Panel „Schůzka se zápisem": nahraje zvuk, přepíše ho a výsledek uloží do poznámek. */
@Composable
fun SchuzkaPanel(vm: SchuzkaViewModel, modifier: Modifier = Modifier) {
    // Used only for the RECORD_AUDIO permission check in the button handler.
    val kontext = LocalContext.current
    // As in Poznámky: without RECORD_AUDIO the recording does not start; the app asks first, and
    // a grant starts nothing by itself, so the user taps the button again.
    var bezMikrofonu by remember { mutableStateOf(false) }
    // A denial sets bezMikrofonu, which shows the warning further down, and a grant clears it.
    val povoleniMikrofonu = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        bezMikrofonu = !ok
    }
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF14283A))
                .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Schůzka se zápisem", style = MaterialTheme.typography.titleSmall)
        Text(
            "Nahraje zvuk, přepíše ho a udělá z něj body a úkoly. Uloží se do poznámek.",
            fontSize = 12.sp,
            color = Color(0xFF8FA9B8),
        )

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // When vm.nahrava is true, the toggle runs without a permission check. When it is
            // false, the toggle runs only if the permission is granted; otherwise the system
            // dialog opens. The button is disabled while vm.odesila is true.
            Button(onClick = {
                // Stopping needs no permission; starting asks for it when it is missing.
                if (vm.nahrava || ContextCompat.checkSelfPermission(kontext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // Clears a warning left from an earlier denial once the toggle actually runs.
                    bezMikrofonu = false
                    vm.prepniNahravani()
                } else {
                    povoleniMikrofonu.launch(Manifest.permission.RECORD_AUDIO)
                }
            }, enabled = !vm.odesila) {
                Text(if (vm.nahrava) "Zastavit a zpracovat" else "Nahrávat schůzku")
            }
            if (vm.nahrava) Text("● nahrávám", fontSize = 12.sp, color = Color(0xFFE2645F))
        }

        // The status, the error and the denied-permission warning are independent, so several can
        // show at once.
        vm.hlaska?.let { Text(it, fontSize = 12.sp, color = Color(0xFF29B6D8)) }
        vm.chyba?.let { Text(it, fontSize = 12.sp, color = Color(0xFFE2645F)) }
        if (bezMikrofonu) Text("Bez mikrofonu nahrávat nejde.", fontSize = 12.sp, color = Color(0xFFE2645F))
        vm.vysledek?.let { Text(it, fontSize = 13.sp) }

        // Syrový přepis je schovaný v rozbalovačce.
        vm.surovyPrepis?.let { prepis ->
            var rozbaleno by remember { mutableStateOf(false) }
            // The expand flag is remembered inside the let block, so it is dropped while
            // surovyPrepis is null, and a later transcript starts collapsed.
            TextButton(onClick = { rozbaleno = !rozbaleno }) {
                Text(if (rozbaleno) "Skrýt syrový přepis" else "Ukázat syrový přepis")
            }
            if (rozbaleno) Text(prepis, fontSize = 12.sp, color = Color(0xFF8FA9B8))
        }
    }
}
