/*
 * Adds a service UUID between the connection-level and characteristic-level message contracts.
 */
package io.enode.link.bridge.ble.model

interface IServiceMessage : IConnectionMessage {
    val serviceUUID: String
}
