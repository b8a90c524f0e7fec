/*
 * Returns a device's address and name as a bridge message encoded in JSON.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class RequestDeviceResponse(val address: String, val name: String) : BridgeMessage {
    companion object {
    }

    /**
     * Neither field has a default, so both always appear in the output.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
