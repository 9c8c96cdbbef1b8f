/*
 * Immutable record of a device id, name, nullable platform and bridge flag.
 */
package cz.pelvimex.ai.data.api

data class CommsDeviceLink(
    val deviceId: String,
    val deviceName: String,
    val platform: String?,
    val smsBridgeEnabled: Boolean,
)
