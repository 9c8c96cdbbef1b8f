/*
 * Lists the platform modules, each pairing a path segment with a display title shown to users.
 */
package cz.pelvimex.ai.data.api

enum class PlatformModule(val path: String, val title: String) {
    Guard("guard", "SENTRA Guard"),
    Lab("lab", "SENTRA Lab"),
    Studio("studio", "SENTRA Studio"),
    Projects("projects", "Projekty"),
    Mining("mining", "Těžba"),
    DarkWeb("darkweb", "DarkWeb"),
    Media("media", "Audio/Video"),
}
