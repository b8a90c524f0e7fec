/*
 * Runs a time-limited Bluetooth LE scan for peripherals that advertise requested service UUIDs and
 * reports results through a Callback. scan checks that Bluetooth is on and, under a lock, starts a
 * scan only when isScanning is false. startScanner builds the filters, starts the platform scanner
 * with a fresh InternalScanCallback, and posts a stop task to a background handler after
 * SCAN_DURATION. isScanning is shared between scan and that stop task, which clears it.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.util.EnodeLog

/**
 * A helper class used to scan for BLE Peripherals
 * matching a certain [ScanFilter].
 *
 * @param context The application [Context]
 * @param callback A callback [Callback]
 */
class BLEScanner(private val context: Context, private val callback: Callback) {

    /**
     * Callback for the scanner.
     */
    interface Callback {
        /**
         * Called when the scanner has started
         */
        fun onScanStarted(scanner: BluetoothLeScanner?)

        /**
         * Called when the scanner has ended
         */
        fun onScanEnded(scanner: BluetoothLeScanner?)

        /**
         * Called when a device matching the filter has been selected
         */
        fun onDeviceSelected(result: ScanResult)

        /**
         * Called when a device matching the filter has been found
         */
        fun onDeviceFound(result: ScanResult)
    }

    /**
     * Receives scan results, stops the scan on a magic-select match and
     * reports each newly found device address once.
     */
    private class InternalScanCallback(private val scanner: BluetoothLeScanner?, val req: RequestDeviceRequest, val callback: (Callback))
        : ScanCallback() {

        /**
         * Deduplication compares device addresses rather than ScanResult equality, so later
         * results from an already reported address, for example with a different signal strength,
         * are dropped.
         */
        private val foundDevices = mutableSetOf<ScanResult>()

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            results.forEach { result: ScanResult -> handleScanResult(result) }
        }

        @SuppressLint("MissingPermission")
        private fun handleScanResult(result: ScanResult) {
            // The magic-select check runs before deduplication. A device named in magicSelect
            // therefore stops the scan and gets onDeviceSelected even if it was already reported
            // through onDeviceFound, and it is never added to foundDevices.
            if (req.magicSelect?.isNotEmpty() == true && req.magicSelect.contains(result.device.name)) {
                scanner?.stopScan(this)
                callback.onDeviceSelected(result)
                return
            }
            // The lock makes the address check and the add one step, so the same address cannot be
            // reported twice by overlapping deliveries.
            synchronized(foundDevices) {
                if (foundDevices.none { it.device.address == result.device.address }) {
                    foundDevices.add(result)
                    callback.onDeviceFound(result)
                }
            }
        }
    }

    /**
     * Created on first use and then reused, so every delayed stop task runs on this one looper
     * thread rather than on the caller's thread.
     */
    private val handler: Handler by lazy {
        val thread = HandlerThread("${javaClass.name}_Thread")
        thread.start()
        Handler(thread.looper)
    }
    /**
     * Resolved once. It is null when there is no Bluetooth manager or adapter, and every later
     * scanner call then quietly does nothing.
     */
    private val scanner: BluetoothLeScanner? by lazy { getBluetoothScanner() }

    private var isScanning = false

    companion object {
        private const val LOG_PREFIX = "[BLEScanner] "
        /**
         * Scan length in milliseconds: 10_000 is ten seconds.
         */
        private const val SCAN_DURATION = 10_000L
    }


    /**
     * Begins the BLE scan
     */
    fun scan(req: RequestDeviceRequest) {
        // Holding the lock keeps the check and the set of isScanning together. A second call made
        // while a scan runs is ignored, but it still throws if Bluetooth has been turned off.
        synchronized(this) {
            if (!isBluetoothEnabled()) {
                throw Exception("Cannot scan since Bluetooth is disabled")
            }
            if (!isScanning) {
                isScanning = true
                startScanner(req)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startScanner(req: RequestDeviceRequest) {
        // One filter per service id, so a device matching any of them is found
        val scanFilters = mutableListOf<ScanFilter>()
        req.filters?.forEach { filter: RequestDeviceRequest.RequestDeviceFilter ->
           filter.services?.forEach { uuid: String ->
               scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build())
           }
        }
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val internalCallback = InternalScanCallback(this.scanner, req, this.callback)
        // An empty filter list is replaced by one empty ScanFilter, which matches every device.
        // For example, filters that list no services give an unfiltered scan.
        this.scanner?.startScan(scanFilters.ifEmpty { listOf(ScanFilter.Builder().build()) }, scanSettings, internalCallback)
        this.callback.onScanStarted(this.scanner)
        // The stop must pass the same internalCallback instance that started the scan, because the
        // platform identifies the scan by its callback.
        handler.postDelayed({
            EnodeLog.i("$LOG_PREFIX Scanning ended")
            isScanning = false
            this@BLEScanner.scanner?.stopScan(internalCallback)
            this@BLEScanner.callback.onScanEnded(this@BLEScanner.scanner)
        }, SCAN_DURATION)
        EnodeLog.i("$LOG_PREFIX Scanning started")
    }

    private fun isBluetoothEnabled(): Boolean {
        val bluetoothManager = ContextCompat.getSystemService(context, BluetoothManager::class.java)
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
        // A missing manager or adapter counts as disabled, so scan throws.
        return bluetoothAdapter?.isEnabled ?: false
    }

    private fun getBluetoothScanner(): BluetoothLeScanner? {
        val bluetoothManager = ContextCompat.getSystemService(context, BluetoothManager::class.java)
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
        return bluetoothAdapter?.bluetoothLeScanner
    }
}
