/*
 * Immutable value pairing string id and nazev with two Int counts that nothing checks or bounds.
 */
package cz.pelvimex.ai.ui.studio

data class Projekt(val id: String, val nazev: String, val zaberu: Int, val hotovych: Int)
