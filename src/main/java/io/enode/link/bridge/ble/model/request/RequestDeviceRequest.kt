/*
 * Holds a request for devices, with optional name, name-prefix and service filters, and turns it
 * into a JSON string through serialize.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class RequestDeviceRequest(
    val acceptAllDevices: Boolean = false,
    val filters: List<RequestDeviceFilter>?,
    val optionalServices: List<String>?,
    val magicSelect: List<String>? = null,
) : BridgeMessage {
    @Serializable
    data class RequestDeviceFilter(
        val name: String? = null,
        val namePrefix: String? = null,
        val services: List<String>? = null,
    ) {
        companion object
    }

    override fun serialize(): String {
        // The default Json leaves out properties that still equal their defaults, so
        // acceptAllDevices false or magicSelect null are not written.
        return Json.encodeToString(serializer(), this)
    }

    companion object
}
