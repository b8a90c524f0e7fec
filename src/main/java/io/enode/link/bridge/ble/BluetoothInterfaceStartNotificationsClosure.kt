/*
 * Completion callback for a start-notifications request: a non-null exception rejects the return
 * channel with it, otherwise the channel resolves with an empty serialized response.
 */
package io.enode.link.bridge.ble

import io.enode.link.bridge.ble.model.response.EmptyResponse

internal class BluetoothInterfaceStartNotificationsClosure(
    private val bluetoothInterface: BluetoothInterface,
    private val returnChannel: String
) : (Exception?) -> Unit {

    override fun invoke(ex: Exception?) {
        if (ex != null) {
            bluetoothInterface.reject(returnChannel, ex)
            return
        }
        bluetoothInterface.resolve(returnChannel, EmptyResponse().serialize())
    }
}
