/*
 * Looks up the characteristic that a request names on a given GATT service and passes it to the
 * next step, so it can be chained after a service lookup. If no characteristic matches, the
 * request's return channel is rejected instead.
 */
package io.enode.link.bridge.ble

import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.ble.IBluetoothRemoteGATTService
import io.enode.link.bridge.ble.model.ICharacteristicMessage

import java.util.UUID

internal class BluetoothInterfaceMustGetCharacteristicClosure(
    private val req: ICharacteristicMessage,
    private val bluetoothInterface: BluetoothInterface,
    private val callback: (IBluetoothRemoteGATTCharacteristic) -> Unit,
    private val returnChannel: String
) : (IBluetoothRemoteGATTService) -> Unit {

    override fun invoke(service: IBluetoothRemoteGATTService) {
        val uuid = UUID.fromString(req.characteristicUUID)
        val chrt = service.getCharacteristic(uuid)
        if (chrt == null) {
            bluetoothInterface.reject(returnChannel, Exception("Invalid Characteristic UUID"))
            // Returning here means callback never runs without a characteristic.
            return
        }
        callback(chrt)
    }
}
