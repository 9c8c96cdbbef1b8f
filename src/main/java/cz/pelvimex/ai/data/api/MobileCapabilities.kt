/*
 * Per-feature access flags; only chat and settings default on, and the getters below derive
 * combined flags.
 */
package cz.pelvimex.ai.data.api

data class MobileCapabilities(
    val chat: Boolean = true,
    val cameras: Boolean = false,
    val organizer: Boolean = false,
    val dashboard: Boolean = false,
    val trading: Boolean = false,
    val learning: Boolean = false,
    val wellness: Boolean = false,
    val household: Boolean = false,
    val settings: Boolean = true,
    val system: Boolean = false,
    val monitoring: Boolean = false,
    val content: Boolean = false,
) {
    val contentEnabled: Boolean get() = content || learning || system
    /**
     * Fleet is on if any of system, monitoring or dashboard is, so monitoring alone enables fleet
     * while isAdmin stays false.
     */
    val fleet: Boolean get() = system || monitoring || dashboard
    val isAdmin: Boolean get() = system
}
