/*
 * Writes a request's hex payload to a characteristic and waits for the write response. It then
 * settles the request's return channel: rejected with the write's exception, or resolved with a
 * serialized empty response.
 */
package io.enode.link.bridge.ble

import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.bridge.ble.model.request.CharacteristicWriteRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.util.DataHelper

internal class BluetoothInterfaceWriteCharacteristicClosure(
    private val req: CharacteristicWriteRequest,
    private val bluetoothInterface: BluetoothInterface,
    private val returnChannel: String
) : (IBluetoothRemoteGATTCharacteristic) -> Unit {

    override fun invoke(chrt: IBluetoothRemoteGATTCharacteristic) {
        chrt.writeValueWithResponse(DataHelper.hexToBytes(req.hex)) { exception ->
            if (exception != null) {
                bluetoothInterface.reject(returnChannel, exception)
                // Leaving the lambda here keeps a failed write from also resolving the channel.
                return@writeValueWithResponse
            }
            bluetoothInterface.resolve(returnChannel, EmptyResponse().serialize())
        }
    }
}
