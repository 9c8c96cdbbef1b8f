/*
 * Immutable record of four non-null strings, where equals and copy cover every field.
 */
package cz.pelvimex.ai.ui.studio

data class Zaber(
    val id: String,
    val stav: String,
    val popis: String,
    val chyba: String,
)
