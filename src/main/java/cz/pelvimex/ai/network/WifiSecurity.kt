/*
 * Security kinds that securityFromCapabilities assigns to scanned networks.
 */
package cz.pelvimex.ai.network

enum class WifiSecurity {
    OPEN,
    WPA2,
    WPA3,
    WPA,
    WEP,
    ENTERPRISE,
    UNKNOWN,
}
