/*
 * A bound Android service that keeps one remote GATT server connection per device address for its
 * clients. onCreate looks up the system Bluetooth adapter. If there is none, it broadcasts
 * ACTION_BLUETOOTH_UNAVAILABLE locally and stops itself, so later connect calls throw from
 * getAdapter. connect, getGATT and disconnect share the connections map and lock on it, so each
 * address maps to at most one server object. Clients reach the service through LocalBinder, and
 * when they unbind, every open connection is disconnected and dropped.
 */
package io.enode.link.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.ui.BluetoothConstants
import io.enode.link.util.EnodeLog

class BluetoothService : Service() {

    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Keyed by device address, and every access synchronizes on this map itself.
     */
    private val connections = HashMap<String, IBluetoothRemoteGATTServer>()

    fun connect(deviceAddress: String): IBluetoothRemoteGATTServer {
        // The adapter is fetched before the address is validated, so a missing adapter throws even
        // for a malformed address.
        val adapter = getAdapter()

        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            val exception = Exception("Provided device address is invalid")

            EnodeLog.e("${LOG_PREFIX}Attempted to connect to a device using an invalid address")

            throw exception
        }

        return synchronized(connections) {
            var bluetoothServer = connections[deviceAddress]

            // A repeated connect for the same address returns the cached server without calling
            // connect on it again.
            if (bluetoothServer == null) {
                val bluetoothDevice = adapter.getRemoteDevice(deviceAddress)

                bluetoothServer = BluetoothRemoteGATTServer(this, bluetoothDevice)
                bluetoothServer.connect()

                // The server is stored only after connect() returns; if it throws, nothing is
                // cached and the exception leaves the lock.
                connections[deviceAddress] = bluetoothServer
            }

            bluetoothServer
        }
    }

    fun disconnect(deviceAddress: String) {
        synchronized(connections) {
            // For an unknown address this does nothing: ?. skips disconnect and remove has no
            // entry to drop.
            connections[deviceAddress]?.disconnect()
            connections.remove(deviceAddress)
        }
    }

    fun getGATT(deviceAddress: String): IBluetoothRemoteGATTServer {
        // Only the lookup runs under the lock; the exception is thrown after it when no connection
        // is cached.
        return synchronized(connections) { connections[deviceAddress] }
            ?: run {
                val e = Exception("Not connected to remote device GATT server")

                EnodeLog.e("${LOG_PREFIX}Attempted to get GATT connection for a disconnected device", e)

                throw e
            }
    }

    override fun onCreate() {
        super.onCreate()

        val bluetoothManager: BluetoothManager? =
            getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val adapter = bluetoothManager?.adapter

        if (adapter == null) {
            EnodeLog.e("${LOG_PREFIX}Bluetooth adapter unavailable, shutting down BluetoothService")

            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent(BluetoothConstants.ACTION_BLUETOOTH_UNAVAILABLE))

            stopSelf()
        } else {
            bluetoothAdapter = adapter
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        synchronized(connections) {
            for ((_, connection) in connections) {
                connection.disconnect()
            }

            connections.clear()
        }

        return super.onUnbind(intent)
    }

    private fun getAdapter(): BluetoothAdapter {
        return bluetoothAdapter
            ?: run {
                val e = Exception("Attempted to connect without Bluetooth Adapter")

                EnodeLog.e("${LOG_PREFIX}Bluetooth adapter was null", e)

                throw e
            }
    }

    inner class LocalBinder : Binder() {

        fun getService(): BluetoothService {
            return this@BluetoothService
        }
    }

    companion object {

        private const val LOG_PREFIX = "[BluetoothService] "
    }
}
