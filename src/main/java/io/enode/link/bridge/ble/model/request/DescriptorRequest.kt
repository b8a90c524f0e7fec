/*
 * Identifies one descriptor by device address plus service, characteristic and descriptor UUIDs,
 * as a request that encodes itself to JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IDescriptorMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class DescriptorRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String
) : IDescriptorMessage {
    /**
     * All four fields always become JSON keys, since none has a default value the encoder could
     * leave out.
     */
    override fun serialize() = Json.encodeToString(serializer(), this)
}
