/*
 * Holds the acknowledgement for one device command: its id, a status and a JSON result.
 */
package cz.pelvimex.ai.data.device

import org.json.JSONObject

data class DeviceCommandAck(
    val commandId: String,
    val status: String,
    val result: JSONObject = JSONObject(),
)
