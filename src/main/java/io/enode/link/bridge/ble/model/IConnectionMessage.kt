/*
 * Base of the BLE message chain, giving each implementer a device address.
 */
package io.enode.link.bridge.ble.model

import io.enode.link.bridge.BridgeMessage

interface IConnectionMessage : BridgeMessage {
    val address: String
}
