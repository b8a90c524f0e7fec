/*
 * Event that names only a device address and is encoded to JSON the same way as
 * CharacteristicDataEvent.
 */
package io.enode.link.bridge.ble.model.event

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IConnectionMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class ConnectionEvent(override val address: String) : IConnectionMessage {
    /**
     * The output is a JSON object with the single key address.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
