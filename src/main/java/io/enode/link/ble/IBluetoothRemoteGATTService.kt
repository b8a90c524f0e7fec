package io.enode.link.ble

import java.util.UUID

interface IBluetoothRemoteGATTService {

    /**
     * Get [BluetoothGattCharacteristic] with [characteristicUUID]
     */
    fun getCharacteristic(characteristicUUID: UUID): IBluetoothRemoteGATTCharacteristic?

    /**
     * Get list of [BluetoothGattCharacteristic] objects for access to
     * the services characteristics.
     */
    fun getCharacteristics(characteristicUUID: UUID): List<IBluetoothRemoteGATTCharacteristic>

    /**
     * Get list of [BluetoothGattCharacteristic] objects for access to
     * the services characteristics.
     */
    fun getCharacteristics(): List<IBluetoothRemoteGATTCharacteristic>
}
