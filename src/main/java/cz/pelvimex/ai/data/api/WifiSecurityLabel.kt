/*
 * Names seven Wi-Fi security kinds, among them OPEN and UNKNOWN.
 */
package cz.pelvimex.ai.data.api

enum class WifiSecurityLabel { OPEN, WPA2, WPA3, WPA, WEP, ENTERPRISE, UNKNOWN }
