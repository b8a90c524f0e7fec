/*
 * Manages one BLE GATT connection to a single device and acts as its own BluetoothGattCallback.
 * connect opens the link and marks discovery as pending. When the connected state arrives,
 * discovery is posted to a private handler thread, and its result fills serviceMap and drains the
 * queued service lookups. getPrimaryService answers from serviceMap at once when no discovery is
 * pending and otherwise queues the request. Connection, characteristic change and read events go
 * out as local broadcasts, and write results go to the matching characteristic wrapper.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.ble.queue.ServiceDiscoveryJob
import io.enode.link.ui.BluetoothConstants
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

internal class BluetoothRemoteGATTServer(
    private val context: Context,
    private val bluetoothDevice: BluetoothDevice
) : BluetoothGattCallback(), IBluetoothRemoteGATTServer {

    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTServer] "
    }

    /**
     * Null until connect succeeds. getGATT throws while it is null, and a non-null value makes
     * later connect calls return early.
     */
    private var gatt: BluetoothGatt? = null

    /**
     * True from a successful connect until onServicesDiscovered runs; while it is set,
     * getPrimaryService queues requests instead of reading serviceMap. It is volatile so that a
     * value written on a callback thread is seen by callers on other threads.
     */
    @Volatile
    private var isServiceDiscoveryInProgress = false
    /**
     * Cache of wrapped services keyed by service UUID, rebuilt on each successful discovery;
     * onCharacteristicWrite also uses it to route write results.
     */
    private val serviceMap: HashMap<UUID, IBluetoothRemoteGATTService> = HashMap()
    /**
     * Created lazily, so the thread starts only on the first connected event, where it runs
     * discoverServices.
     */
    private val handler: Handler by lazy {
        HandlerThread(this.javaClass.name + "_Thread").apply { start() }.run {
            Handler(looper)
        }
    }

    // Service lookups requested while discovery is still running
    private val queue: ConcurrentLinkedQueue<ServiceDiscoveryJob> = ConcurrentLinkedQueue()

    @SuppressLint("MissingPermission")
    override fun connect() {
        synchronized(this) {
            if (gatt != null) {
                EnodeLog.i("$LOG_PREFIX Attempted to connect to an already connected GATT server")
                return
            }
            // autoConnect is false and the LE transport is forced. The result may be null, which
            // is handled below.
            gatt = bluetoothDevice.connectGatt(
                context,
                false,
                this,
                BluetoothDevice.TRANSPORT_LE
            ).also {
                it?.connect()
            }

            if (gatt != null) {
                // Set before discovery starts so that lookups made from now until discovery ends
                // are queued rather than answered from the still empty map.
                isServiceDiscoveryInProgress = true
                EnodeLog.i("${LOG_PREFIX}Connected to GATT server of device successfully")
                return
            }

            // Reached only if connectGatt returned null; the exception is logged and rethrown to
            // the caller.
            Exception("GATT server was null even after connecting").also {
                EnodeLog.e(
                    "$LOG_PREFIX GATT server should not have been null at this point",
                    it
                )
                throw it
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun disconnect() {
        synchronized(this) {
            // Only acts when a connection object exists; otherwise the call just logs.
            gatt?.let { nnGatt ->
                nnGatt.close()
                EnodeLog.i("$LOG_PREFIX Successfully closed connection to GATT server of device")
                return
            }
            EnodeLog.i("$LOG_PREFIX Attempted to disconnect to an already connected GATT server")
        }
    }

    @SuppressLint("MissingPermission")
    override fun getPrimaryService(
        serviceUUID: UUID,
        callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit
    ) {
        synchronized(this) {
            // Example: with discovery finished and serviceMap holding services A and B, a request
            // for C gets (null, null) at once, not an error.
            if (isServiceDiscoveryInProgress.not()) {
                callback.invoke(serviceMap[serviceUUID], null)
                return
            }
            EnodeLog.i("$LOG_PREFIX Currently discovering services, enqueueing callback")
            // Answered later by onServicesDiscovered, with the service or null on success, or with
            // null and an exception on failure.
            queue.add(ServiceDiscoveryJob(serviceUUID = serviceUUID, callback = callback))
        }
    }

    @SuppressLint("MissingPermission")
    override fun getPrimaryServices(
        serviceUUID: UUID,
        callback: (List<IBluetoothRemoteGATTService>?, Exception?) -> Unit
    ) {
        // Wraps the single-service lookup, so the list holds at most one entry and is empty when
        // the service is unknown.
        getPrimaryService(serviceUUID = serviceUUID) { service, ex ->
            callback.invoke(listOfNotNull(service), ex)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Intent(BluetoothConstants.ACTION_GATT_DEVICE_CONNECTED)
                    .putExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS, bluetoothDevice.address)
                    .also { LocalBroadcastManager.getInstance(context).sendBroadcast(it) }

                // Posted to the handler thread rather than called inline; getGATT throws if gatt
                // is null at that point.
                handler.post { getGATT().discoverServices() }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                Intent(BluetoothConstants.ACTION_GATT_DEVICE_DISCONNECTED)
                    .putExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS, bluetoothDevice.address)
                    .also { LocalBroadcastManager.getInstance(context).sendBroadcast(it) }

                // Lookups still waiting for discovery fail instead of waiting forever
                if (isServiceDiscoveryInProgress) onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE)
            }
        }
    }

    /**
     * Also called directly from onConnectionStateChange with GATT_FAILURE when the link drops
     * while discovery is pending.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> {
                EnodeLog.i("$LOG_PREFIX Services discovered successfully, setting cache and calling queued callbacks")
                // Cleared first so that services from an earlier discovery do not linger.
                serviceMap.clear()
                getGATT().services.forEach {
                    serviceMap[it.uuid] = BluetoothRemoteGATTService(
                        gatt = getGATT(),
                        service = it
                    )
                }
                // Uses the same lock as getPrimaryService, so a lookup either sees the flag still
                // set and is queued before the drain, or sees it cleared and reads the filled map.
                // Queued callbacks run while the lock is held.
                synchronized(this) {
                    isServiceDiscoveryInProgress = false
                    queue.forEach { serviceDiscoveryJob ->
                        serviceDiscoveryJob.callback.invoke(
                            serviceMap[serviceDiscoveryJob.serviceUUID],
                            null
                        )
                    }
                    queue.clear()
                }
            }
            else -> {
                // Every waiting lookup gets a null service and an exception. The flag is cleared
                // so that later lookups read serviceMap directly.
                EnodeLog.e("$LOG_PREFIX Service discovery failed with status code $status")
                synchronized(this) {
                    isServiceDiscoveryInProgress = false
                    queue.forEach { serviceDiscoveryJob ->
                        serviceDiscoveryJob.callback.invoke(
                            null,
                            Exception("Service discovery failed")
                        )
                    }
                    queue.clear()
                }
            }
        }
        // Sent after both success and failure, including the failure forced by a disconnect.
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent(BluetoothConstants.ACTION_GATT_SERVICES_DISCOVERED))
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        // Nothing is forwarded when the service is not cached or its wrapper has no such
        // characteristic.
        serviceMap[characteristic.service.uuid]?.getCharacteristic(characteristic.uuid)
            ?.onCharacteristicWrite(gatt, characteristic, status)
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        EnodeLog.i("${LOG_PREFIX}Characteristic changed, broadcasting intent")
        // The value is sent as a hex string built by DataHelper.bytesToHex from the
        // characteristic's current value.
        Intent(BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED)
            .putExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS, bluetoothDevice.address)
            .putExtra(BluetoothConstants.INTENT_DATA_SERVICE_UUID, characteristic.service.uuid.toString())
            .putExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_UUID, characteristic.uuid.toString())
            .putExtra(
                BluetoothConstants.INTENT_DATA_CHARACTERISTIC_VALUE,
                DataHelper.bytesToHex(characteristic.value)
            )
            .also { LocalBroadcastManager.getInstance(context).sendBroadcast(it) }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, value, status)
        EnodeLog.i("$LOG_PREFIX Characteristic read, broadcasting intent")
        // Uses the same action and extras as a change notification, but takes the value from the
        // read result.
        Intent(BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED)
            .putExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS, bluetoothDevice.address)
            .putExtra(BluetoothConstants.INTENT_DATA_SERVICE_UUID, characteristic.service.uuid.toString())
            .putExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_UUID, characteristic.uuid.toString())
            .putExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_VALUE, DataHelper.bytesToHex(value))
            .also { LocalBroadcastManager.getInstance(context).sendBroadcast(it) }
    }

    /**
     * Returns the current connection, or logs and throws IllegalAccessException. The trailing !!
     * is only reached with a non-null value.
     */
    private fun getGATT(): BluetoothGatt = gatt.also {
        it ?: IllegalAccessException("Attempted to execute actions on disconnected GATT server").also { ex ->
            EnodeLog.e("GATT Server was requested but null was found", ex)
            throw ex
        }
    }!!
}
