/*
 * Describes a write to one characteristic (device address, service and characteristic UUIDs, plus
 * the payload as a hex string) and encodes it to JSON through kotlinx.serialization.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDataMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class CharacteristicWriteRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val hex: String
): ICharacteristicMessage, IDataMessage { 
    override fun serialize(): String {
        // The generated serializer puts all four fields, hex included, into the output.
        return Json.encodeToString(CharacteristicWriteRequest.serializer(), this)
    }
}
