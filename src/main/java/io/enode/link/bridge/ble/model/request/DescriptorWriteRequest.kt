/*
 * Holds a request to write the hex value to one BLE descriptor, which is found by the device
 * address and the service, characteristic and descriptor UUIDs, and turns the request into JSON
 * text.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IDataMessage
import io.enode.link.bridge.ble.model.IDescriptorMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class DescriptorWriteRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String,
    override val hex: String,
): IDescriptorMessage, IDataMessage {
    override fun serialize(): String {
        // Uses the plugin-generated serializer with the default Json settings, so all five
        // properties appear as keys under their declared names.
        return Json.encodeToString(serializer(), this)
    }

    companion object {

    }
}
