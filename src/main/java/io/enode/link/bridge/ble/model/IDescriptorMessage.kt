/*
 * Narrows a characteristic message to one descriptor by adding its UUID.
 */
package io.enode.link.bridge.ble.model

interface IDescriptorMessage: ICharacteristicMessage {
    val descriptorUUID: String
}
