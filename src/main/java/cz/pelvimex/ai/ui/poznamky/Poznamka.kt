package cz.pelvimex.ai.ui.poznamky

/**
 * Poznámka ze serveru. [slozka] je id složky (prázdné = mimo složky); karta seznamu čte navíc
 * název složky, čas synchronizace a štítky, které mají výchozí hodnoty.
 */
data class Poznamka(
    val id: String,
    val nazev: String,
    val text: String,
    val upraveno: String,
    val slozka: String,
    val slozkaNazev: String = "",
    // Bez zvláštního času synchronizace platí čas poslední úpravy.
    val aktualizovano: String = upraveno,
    val tagy: List<PoznamkaTag> = emptyList(),
)

/** Složka poznámek; [rodic] je prázdný u složek v kořeni, [poradi] řadí sourozence. */
data class Slozka(
    val id: String,
    val nazev: String,
    val rodic: String,
    val poradi: Int = 0,
)

/** Štítek poznámky; v kartě se ukazuje jako „#nazev“. */
data class PoznamkaTag(val nazev: String) {
    override fun toString(): String = "#$nazev"
}
