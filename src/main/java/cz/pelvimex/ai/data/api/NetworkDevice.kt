/*
 * Describes one network device: its identity, addresses, type, known state, open ports and
 * suspicion flag with an optional alert; the ip, mac, type and state may be null.
 */
package cz.pelvimex.ai.data.api

data class NetworkDevice(
    val id: String,
    val name: String,
    val ip: String?,
    val mac: String?,
    val deviceType: String?,
    val knownState: String?,
    val isSuspicious: Boolean,
    val suspiciousAlert: String?,
    val openPorts: List<Int>,
)
