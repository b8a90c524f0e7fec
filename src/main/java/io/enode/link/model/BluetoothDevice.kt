/*
 * Wraps an Android BLE scan result as the device address, name and advertised service UUIDs, and
 * renders them as a JSON object string through toString. Equality compares id and name, while
 * hashCode uses only id, so equal devices hash alike.
 */
package io.enode.link.model

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid

class BluetoothDevice(result: ScanResult) {
    val id : String = result.device.address

    @SuppressLint("MissingPermission")
    val name : String? = result.device.name

    private val uuids : List<ParcelUuid> =
        result.scanRecord?.serviceUuids ?: emptyList()

    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled; a null name
     * prints as the quoted text null.
     */
    override fun toString()
        = """{"id": "$id","name": "${name?.replace("\\", "\\\\")?.replace("\"", "\\\"")}"${uuidsToString()}}"""

    private fun uuidsToString() : String {
        if (uuids.isEmpty()) return ""

        val joinedUuids = uuids
            .joinToString(separator = "\",\"", prefix = "[\"", postfix = "\"]")
        return ",\"advertisedServices\": $joinedUuids"
    }

    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (this === other)
            return true
        if (other !is BluetoothDevice)
            return false

        if (this.id != other.id || this.name != other.name)
            return false

        return true
    }

    override fun hashCode(): Int = id.hashCode()
}
