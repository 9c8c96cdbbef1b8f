/*
 * Presence rows plus window length; any row at all counts as active.
 */
package cz.pelvimex.ai.data.api

data class AdminActivePresenceSnapshot(
    val items: List<AdminActivePresence> = emptyList(),
    val windowMinutes: Int = 45
) {
    val hasActive: Boolean get() = items.isNotEmpty()
}
