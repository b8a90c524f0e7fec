/*
 * Names one characteristic by device address, service UUID and characteristic UUID, and encodes
 * itself to a JSON string through kotlinx.serialization.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class CharacteristicRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String
): ICharacteristicMessage {
    override fun serialize(): String {
        // The default Json instance writes every property, keyed by its Kotlin name.
        return Json.encodeToString(CharacteristicRequest.serializer(), this)
    }
}
