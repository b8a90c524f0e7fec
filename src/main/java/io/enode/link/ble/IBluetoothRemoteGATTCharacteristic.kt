package io.enode.link.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

interface IBluetoothRemoteGATTCharacteristic {

    /**
     * Get [BluetoothGattDescriptor] with [descriptorUUID]
     */
    fun getDescriptor(descriptorUUID: UUID): IBluetoothRemoteGATTDescriptor?

    /**
     * Get list of [BluetoothGattDescriptor] objects for access to
     * the characteristic descriptors.
     */
    fun getDescriptors(descriptorUUID: UUID): List<IBluetoothRemoteGATTDescriptor>

    /**
     * Retrieves the value of a characteristic.
     *
     *
     * The characteristic must support reading it, otherwise the operation will
     * fail.
     *
     * @return The value of the characteristic
     */
    fun readValue(): ByteArray

    /**
     * Write the value of a characteristic expecting a response
     * from the peripheral
     *
     * @param [callback] - Invoked upon completion or failure of the write request.
     */
    fun writeValueWithResponse(value: ByteArray, callback: ((Exception?) -> Unit))

    /**
     * Write the value of a characteristic without expecting a
     * response - Not ensuring delivery of packets
     *
     * @param [callback] - Invoked upon completion or failure of the write request.
     */
    fun writeValueWithoutResponse(value: ByteArray, callback: ((Exception?) -> Unit))

    /**
     * Enables notifications of a characteristic value by setting
     * the ENABLE_NOTIFICATION_VALUE flag on the CCC descriptor.
     *
     * [callback] - Invoked upon completion or failure of the start / stop notifications request.
     */
    fun startNotifications(callback: ((Exception?) -> Unit))

    /**
     * Disables notifications of a characteristic value by setting
     * the DISABLE_NOTIFICATION_VALUE flag on the CCC descriptor.
     *
     * [callback] - Invoked upon completion or failure of the start / stop notifications request.
     */
    fun stopNotifications(callback: ((Exception?) -> Unit))

    /**
     * Callback indicating the result of a characteristic write operation.
     *
     * <p>If this callback is invoked while a reliable write transaction is
     * in progress, the value of the characteristic represents the value
     * reported by the remote device. An application should compare this
     * value to the desired value to be written. If the values don't match,
     * the application must abort the reliable write transaction.
     *
     * @param gatt GATT client that invoked the callback
     * @param characteristic Characteristic that was written to the associated
     * remote device.
     * @param status The result of the write operation {link
     * BluetoothGatt#GATT_SUCCESS} if the operation
     * succeeds.
     */
    fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    )

    /**
     * UUID of this Characteristic object
     */
    fun uuid(): UUID
}
