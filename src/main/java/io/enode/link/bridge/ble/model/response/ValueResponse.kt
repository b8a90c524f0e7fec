/*
 * Carries a hex string as a bridge message, and serialize() encodes it to JSON with the generated
 * kotlinx serializer.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class ValueResponse(val hex: String) : BridgeMessage {
    override fun serialize(): String {
        return Json.encodeToString(serializer(), this)
    }
}
