/*
 * Pairs a requested service UUID with the callback that receives the found service or an error.
 */
package io.enode.link.ble.queue

import androidx.annotation.Keep
import io.enode.link.ble.IBluetoothRemoteGATTService
import java.util.UUID

@Keep
internal data class ServiceDiscoveryJob (
        val serviceUUID: UUID,
        val callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit)
