/*
 * Turns Android GATT callbacks into broadcasts sent through the owning BluetoothLeService, so
 * listeners learn by intent action about connection changes, discovered services, read or notified
 * characteristic values and write results. A connection starts service discovery, and its outcome
 * arrives later in onServicesDiscovered. Characteristic bytes are hex-encoded before going into
 * the intent's data extra, and write results travel as a boolean success extra.
 */
package io.enode.link.scanning

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.util.Log

class GattCallbackHandler(private val service: BluetoothLeService) : BluetoothGattCallback() {

    private var connectionState: Int = BluetoothProfile.STATE_DISCONNECTED

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // The status argument is not checked here; only the new state picks the branch, and states
        // other than connected or disconnected do nothing.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                connectionState = BluetoothProfile.STATE_CONNECTED
                // Listeners hear of the connection before discovery starts; the discovery result
                // comes back through onServicesDiscovered.
                broadcastUpdate(BluetoothConstants.ACTION_GATT_CONNECTED)

                // Attempts to discover services after successful connection.
                gatt.discoverServices()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                connectionState = BluetoothProfile.STATE_DISCONNECTED
                broadcastUpdate(BluetoothConstants.ACTION_GATT_DISCONNECTED)
            }
        }
    }

    // New services discovered
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        // A failed discovery sends no broadcast, so listeners waiting for the services action
        // receive nothing and only a warning is logged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastUpdate(BluetoothConstants.ACTION_GATT_SERVICES_DISCOVERED)
        } else {
            Log.w("BluetoothService", "onServicesDiscovered received: $status")
        }
    }

    // Characteristic read
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // A failed read is dropped with no broadcast.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val data = extractValueAsHex(characteristic)
            broadcastUpdate(BluetoothConstants.ACTION_DATA_AVAILABLE, data)
        }
    }

    // Characteristic changed (notification)
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Reads the value stored on the characteristic object, while the overload below receives
        // the bytes as a parameter.
        val data = extractValueAsHex(characteristic)
        broadcastUpdate(BluetoothConstants.ACTION_DATA_AVAILABLE, data)
    }

    // Characteristic changed (notification)
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val data = toHex(value)
        broadcastUpdate(BluetoothConstants.ACTION_DATA_AVAILABLE, data)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        // Both outcomes are broadcast, so a listener hears about every write, but the raw status
        // code is reduced to true or false.
        val success = status == BluetoothGatt.GATT_SUCCESS
        broadcastUpdate(BluetoothConstants.ACTION_DATA_WRITTEN, success)
    }

    private fun broadcastUpdate(action: String) {
        val intent = Intent(action)
        service.sendBroadcast(intent)
    }

    private fun broadcastUpdate(action: String, data: String?) {
        val intent = Intent(action).putExtra(BluetoothConstants.INTENT_DATA, data)
        service.sendBroadcast(intent)
    }

    private fun broadcastUpdate(action: String, success: Boolean) {
        val intent = Intent(action).putExtra(BluetoothConstants.INTENT_SUCCESS, success)
        service.sendBroadcast(intent)
    }

    private fun extractValueAsHex(characteristic: BluetoothGattCharacteristic): String {
        val data = characteristic.value
        return toHex(data)
    }

    /**
     * Writes two lowercase hex digits per byte with no separator, so bytes 0x0A and 0xFF become
     * "0aff". Negative bytes print as their unsigned value, and a null array gives an empty
     * string.
     */
    private fun toHex(data: ByteArray?): String {
        return data?.joinToString("") { "%02x".format(it) } ?: ""
    }

}
