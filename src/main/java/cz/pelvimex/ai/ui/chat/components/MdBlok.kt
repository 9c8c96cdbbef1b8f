package cz.pelvimex.ai.ui.chat.components

/**
 * Sealed, so a `when` over MdBlok must cover every block type declared here.
 */
sealed interface MdBlok {
    data class Nadpis(val uroven: Int, val text: String) : MdBlok

    data class Odstavec(val text: String) : MdBlok

    data class Seznam(
        val polozky: List<String>,
        val cislovany: Boolean,
        val zacatek: Int,
    ) : MdBlok

    data class Kod(val jazyk: String, val text: String) : MdBlok

    data class Citace(val text: String) : MdBlok

    data class Tabulka(val radky: List<List<String>>) : MdBlok
}
