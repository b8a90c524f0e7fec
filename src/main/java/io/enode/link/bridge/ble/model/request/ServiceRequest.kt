/*
 * Holds a device address and service UUID and writes them out as JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IServiceMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class ServiceRequest(override val address: String, override val serviceUUID: String) :
    IServiceMessage {
    companion object {
    }

    /**
     * Encodes with the default Json configuration, so both fields always appear as keys.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
