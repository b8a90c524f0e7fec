/*
 * Adds a characteristic UUID on top of the service-level message contract.
 */
package io.enode.link.bridge.ble.model

interface ICharacteristicMessage : IServiceMessage {
    val characteristicUUID: String
}
