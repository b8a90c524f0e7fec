/*
 * Writes a request's hex payload to a GATT descriptor and settles the request's return channel
 * from the write callback. It rejects with any exception and otherwise resolves with a serialized
 * empty response.
 */
package io.enode.link.bridge.ble

import io.enode.link.ble.IBluetoothRemoteGATTDescriptor
import io.enode.link.bridge.ble.model.request.DescriptorWriteRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.util.DataHelper

internal class BluetoothInterfaceWriteDescriptorClosure(
    private val req: DescriptorWriteRequest,
    private val bluetoothInterface: BluetoothInterface,
    private val returnChannel: String
) : (IBluetoothRemoteGATTDescriptor) -> Unit {

    override fun invoke(descriptor: IBluetoothRemoteGATTDescriptor) {
        descriptor.writeValue(DataHelper.hexToBytes(req.hex)) { exception ->
            if (exception != null) {
                bluetoothInterface.reject(returnChannel, exception)
                // Without this return, the channel would be both rejected and resolved.
                return@writeValue
            }
            bluetoothInterface.resolve(returnChannel, EmptyResponse().serialize())
        }
    }
}
