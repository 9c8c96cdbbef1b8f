/*
 * Immutable record of an id, label and enabled flag, with no defaults.
 */
package cz.pelvimex.ai.data.api

data class CommsSource(val id: String, val label: String, val enabled: Boolean)
