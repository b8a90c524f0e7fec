/*
 * Wraps one discovered GATT service and, on the first lookup, builds a map from characteristic
 * UUID to wrapper that is reused afterwards. Both public lookups read that map under the instance
 * lock.
 */
package io.enode.link.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import io.enode.link.util.EnodeLog
import java.util.UUID

internal class BluetoothRemoteGATTService(
    private val gatt: BluetoothGatt,
    private val service: BluetoothGattService
) : IBluetoothRemoteGATTService {

    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTService] "
    }

    /**
     * Null until the first lookup, then kept for the life of the wrapper, so later changes to the
     * service's characteristics are not picked up.
     */
    private var characteristicMap: HashMap<UUID, IBluetoothRemoteGATTCharacteristic>? = null

    override fun getCharacteristic(characteristicUUID: UUID): IBluetoothRemoteGATTCharacteristic? {
        synchronized(this) {
            return getCharacteristicMap()[characteristicUUID]
        }
    }

    override fun getCharacteristics(characteristicUUID: UUID): List<IBluetoothRemoteGATTCharacteristic> {
        return listOfNotNull(getCharacteristic(characteristicUUID))
    }

    override fun getCharacteristics(): List<IBluetoothRemoteGATTCharacteristic> {
        synchronized(this) {
            return getCharacteristicMap().values.toList()
        }
    }

    /**
     * Every caller holds the instance lock, so only one first lookup builds the map. Example: a
     * service with two characteristics yields a two-entry map on the first call and the same map
     * on every later one.
     */
    private fun getCharacteristicMap(): HashMap<UUID, IBluetoothRemoteGATTCharacteristic> {
        characteristicMap.also { nonNullCharacteristicMap ->
            if (nonNullCharacteristicMap != null) {
                return nonNullCharacteristicMap
            }
            EnodeLog.i("${LOG_PREFIX}Mapping characteristics since cache did not exist")
            return hashMapOf<UUID, IBluetoothRemoteGATTCharacteristic>().apply {
                service.characteristics.forEach { gattCharacteristic ->
                    this[gattCharacteristic.uuid] = BluetoothRemoteGATTCharacteristic(
                        gatt = gatt,
                        characteristic = gattCharacteristic
                    )
                }
                characteristicMap = this
            }
        }
    }
}
