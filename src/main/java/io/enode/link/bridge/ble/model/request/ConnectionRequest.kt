/*
 * Wraps one device address as a request message that encodes itself to JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IConnectionMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class ConnectionRequest(
    override val address: String,
) : IConnectionMessage {
    /**
     * Output is a JSON object with the single key address.
     */
    override fun serialize() = Json.encodeToString(serializer(), this)
}
