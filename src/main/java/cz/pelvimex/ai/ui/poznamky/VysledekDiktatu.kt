/*
 * Immutable value of three non-null strings text, syrovy and poznamka, compared field by field.
 */
package cz.pelvimex.ai.ui.poznamky

data class VysledekDiktatu(val text: String, val syrovy: String, val poznamka: String)
