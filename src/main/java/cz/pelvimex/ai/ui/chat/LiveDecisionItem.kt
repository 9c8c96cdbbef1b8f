package cz.pelvimex.ai.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.chat.components.DecisionStrip

/**
 * Položka seznamu s aktuálním rozhodovacím řádkem; bez řádku ukáže výchozí hlášku.
 */
internal class LiveDecisionItem(
    val line: String?,
) : (@Composable LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // A null line falls back to the fixed placeholder, so the strip never renders empty.
        DecisionStrip(line = line ?: "Zpracovávám dotaz…")
    }
}
