/*
 * Turns a chat message into a looping sequence of status lines shown while a reply is pending.
 * linesFor lowercases the text and picks one fixed list by keyword substrings. animate calls it
 * once, then emits that list's entries in a cycle with a pause between each, until the collecting
 * coroutine is cancelled. The object holds no state, so every call is independent.
 */
package cz.pelvimex.ai.ui.chat

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import java.util.Locale

/**
 * Čitelné „myšlení“ po odeslání zprávy.
 * [linesFor] volí řádky podle tématu dotazu, [animate] je dokola střídá.
 */
object ChatDecisionNarrator {

    fun linesFor(userText: String): List<String> {
        // Lowercasing with Locale.ROOT keeps matching the same on every device locale, so "Kód"
        // becomes "kód".
        val t = userText.lowercase(Locale.ROOT)
        // Branches are tested in order and the first match wins, so "logo colors" yields the logo
        // lines even though it contains "color".
        val kind = when {
            "logo" in t || "logotyp" in t || "brand" in t -> "logo"
            "barv" in t || "color" in t -> "colors"
            "kalend" in t || "událost" in t || "udalost" in t -> "calendar"
            "kód" in t || "kod" in t || "api" in t -> "code"
            else -> "general"
        }
        // Every list is non-empty, which the modulo in animate relies on.
        return when (kind) {
            "logo" -> listOf(
                "Klient chce změnit logo — nejdřív pochopím zadání.",
                "Možná bude chtít logo v jiných barvách nebo variantách.",
                "Přizpůsobím velikost a formát podle použití.",
                "Vyberu vhodný nástroj pro úpravu nebo generování.",
                "Formuluji odpověď…",
            )
            "colors" -> listOf(
                "Řešíme barvy — projdu požadovaný styl.",
                "Ověřím paletu pro světlý i tmavý režim.",
                "Formuluji odpověď…",
            )
            "calendar" -> listOf(
                "Načítám kalendář a nadcházející události.",
                "Sestavím stručný přehled.",
                "Formuluji odpověď…",
            )
            "code" -> listOf(
                "Mapuji technické zadání a závislosti.",
                "Volím bezpečnou cestu úpravy.",
                "Formuluji odpověď…",
            )
            else -> listOf(
                "Kontroluji vstup a záměr dotazu.",
                "Načítám kontext vlákna a paměť.",
                "Volím cestu zpracování a nástroje.",
                "Formuluji odpověď…",
            )
        }
    }

    /** Dokola vydává řádky z [linesFor], mezi nimi čeká [intervalMs], dokud je korutina aktivní. */
    fun animate(userText: String, intervalMs: Long = 1400L): Flow<String> = flow {
        val lines = linesFor(userText)
        var i = 0
        // The loop ends only on cancellation, and delay also throws when the coroutine is
        // cancelled.
        while (currentCoroutineContext().isActive) {
            emit(lines[i % lines.size])
            i++
            delay(intervalMs)
        }
    }
}
