/*
 * Three camera loading sources, each with a fixed display label.
 */
package cz.pelvimex.ai.data.api

enum class CameraLoadSource(val label: String) {
    API("API"),
    CORE("Core API"),
    EDGE("Záložní edge")
}
