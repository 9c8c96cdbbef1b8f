package cz.pelvimex.ai.ui.poznamky

import org.json.JSONObject

/** Cesta od kořene k dané složce (nejvýše 12 úrovní). */
fun cestaKeSlozce(slozky: List<Slozka>, id: String): List<Slozka> {
    val v = mutableListOf<Slozka>(); var aktualni = id; var n = 0
    // The cap of 12 ends the walk if parent links form a cycle; a blank parent marks the root.
    while (aktualni.isNotBlank() && n < 12) {
        val s = slozky.firstOrNull { it.id == aktualni } ?: break
        v.add(0, s); aktualni = s.rodic; n++
    }
    return v
}

/** Strom (vnořené složky) rozložený do plochého pořadí s informací o hloubce:
 *  každá složka s dětmi je hned u rodiče, s odsazením dle úrovně.
 *  Pojistka proti cyklům držená přímo ve funkci (max. hloubka). */
fun serad(slozky: List<Slozka>, rodic: String = ""): List<Pair<Slozka, Int>> {
    val v = mutableListOf<Pair<Slozka, Int>>()
    fun projdi(rod: String, hloubka: Int) {
        // Folders deeper than 8 levels are left out, which also stops recursion on cyclic parent
        // links.
        if (hloubka > 8) return
        for (s in slozky.filter { it.rodic == rod }) {
            v.add(s to hloubka)
            projdi(s.id, hloubka + 1)
        }
    }
    projdi(rodic, 0)
    return v
}

fun JSONObject.naPoznamku() = Poznamka(
    id = optString("id"),
    nazev = optString("nazev").ifBlank { "Bez názvu" },
    text = optString("text"),
    upraveno = optString("upraveno"),
    slozka = optString("slozka"),
)
