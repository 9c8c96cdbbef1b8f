/*
 * Maps the camera view mode between stored settings, API mode strings and Czech display labels.
 */
package cz.pelvimex.ai.data.api

enum class CameraViewMode(val apiMode: String, val label: String) {
    LOCAL("internal_only", "Lokální"),
    SERVER("server_only", "Serverové");

    companion object {
        fun fromStored(value: String?): CameraViewMode {
            // Null, blank or unknown stored values fall back to LOCAL; " Remote " trims and
            // lowercases to SERVER.
            return when (value?.trim()?.lowercase()) {
                "remote", "server", "server_only" -> SERVER
                else -> LOCAL
            }
        }

        fun fromApiMode(value: String?): CameraViewMode? {
            // Unlike fromStored, unknown input yields null, so callers can tell it apart from
            // LOCAL.
            return when (value?.trim()?.lowercase()) {
                "internal_only", "local", "internal" -> LOCAL
                "server_only", "remote", "server" -> SERVER
                else -> null
            }
        }
    }
}
