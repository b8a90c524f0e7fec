/*
 * Marks messages that carry their payload in the hex string field.
 */
package io.enode.link.bridge.ble.model

interface IDataMessage {
    val hex: String
}
