/*
 * Wraps a comparator so ties fall back to case-insensitive name order; elements must be
 * JSONObjects or the cast throws.
 */
package cz.pelvimex.ai.ui.soubory

import java.util.Comparator
import org.json.JSONObject

private class ThenByNazev<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int { var r = thenBy.compare(a, b); if (r == 0) r = ((a as JSONObject).optString("name").lowercase()).compareTo(((b as JSONObject).optString("name")).lowercase()); return r }
}
