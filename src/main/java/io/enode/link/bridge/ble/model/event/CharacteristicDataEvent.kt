/*
 * Event carrying characteristic data, located by device address, service UUID and characteristic
 * UUID, with a hex payload; it joins the address chain and the data contract.
 */
package io.enode.link.bridge.ble.model.event

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDataMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class CharacteristicDataEvent(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val hex: String
) : ICharacteristicMessage, IDataMessage {
    /**
     * Encodes with the generated serializer, so the JSON keys match the four constructor property
     * names.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
