/*
 * Looks up the descriptor that a request names on a given characteristic and passes it onward, so
 * it can follow a characteristic lookup in a chain. If no descriptor matches, the request's return
 * channel is rejected.
 */
package io.enode.link.bridge.ble

import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.ble.IBluetoothRemoteGATTDescriptor
import io.enode.link.bridge.ble.model.IDescriptorMessage

import java.util.UUID

internal class BluetoothInterfaceMustGetDescriptorClosure(
    private val req: IDescriptorMessage,
    private val bluetoothInterface: BluetoothInterface,
    private val callback: (IBluetoothRemoteGATTDescriptor) -> Unit,
    private val returnChannel: String
) : (IBluetoothRemoteGATTCharacteristic) -> Unit {

    override fun invoke(chrt: IBluetoothRemoteGATTCharacteristic) {
        val uuid = UUID.fromString(req.descriptorUUID)
        val descriptor = chrt.getDescriptor(uuid)
        if (descriptor == null) {
            bluetoothInterface.reject(returnChannel, Exception("Invalid Descriptor UUID"))
            // Returning here means callback only ever gets a non-null descriptor.
            return
        }
        callback(descriptor)
    }
}
