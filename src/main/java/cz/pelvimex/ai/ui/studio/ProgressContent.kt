package cz.pelvimex.ai.ui.studio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// List item showing the generation progress bar, the status line and the optional limit note.
internal class ProgressContent(private val celkem: MutableState<Int>, private val hotovych: MutableState<Int>, private val bezi: MutableState<Boolean>, private val odhad: MutableState<Int?>, private val odhadZCeho: MutableState<String>, private val mez: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The bar appears only once a total is known, so the fraction is never computed over zero.
        if (celkem.value > 0) {
            LinearProgressIndicator(
                progress = {val hasItems = celkem.value > 0
                if (hasItems) hotovych.value.toFloat() / celkem.value else 0.0f},
                modifier = Modifier.fillMaxWidth()
            )

        }
        // Branch order matters: a finished run ignores estimates, and a minute estimate wins over
        // the text basis.
        val text = when {
                !bezi.value -> "Hotovo ${hotovych.value} z ${celkem.value}."
                odhad.value != null -> "Generuje se… hotovo ${hotovych.value} z ${celkem.value}, zbývá asi ${odhad.value} min."
                odhadZCeho.value.isNotBlank() -> "Generuje se… hotovo ${hotovych.value} z ${celkem.value} — ${odhadZCeho.value}."
                else -> "Generuje se… hotovo ${hotovych.value} z ${celkem.value}."
            }
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall
        )
        // The limit note takes no space when blank.
        if (mez.value.isNotBlank()) {
            Text(
                text = mez.value,
                style = MaterialTheme.typography.bodySmall
            )

        }
    }
}
