package io.enode.link.ble

import java.util.UUID

interface IBluetoothRemoteGATTServer {

    /**
     * Connects to the remote GATT server.
     */
    fun connect()

    /**
     * Disconnects from the remote GATT server.
     */
    fun disconnect()

    /**
     * Get [BluetoothGattService] with the specified UUID.
     *
     * @param serviceUUID - UUID of the searched service
     * @param callback - Caller is notified of success/failure via callback
     */
    fun getPrimaryService(serviceUUID: UUID, callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit)

    /**
     * Get list of [BluetoothGattService] with the specified UUID.
     *
     * @param callback - Caller is notified of success/failure via callback
     */
    fun getPrimaryServices(serviceUUID: UUID, callback: (List<IBluetoothRemoteGATTService>?, Exception?) -> Unit)
}
