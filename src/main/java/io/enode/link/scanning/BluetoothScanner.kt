/*
 * Runs a time-limited BLE scan and reports matching devices through BluetoothScanCallback.
 * scanLeDevice either starts a scan and schedules its own stop after scanPeriodInMs, or stops a
 * scan that is already running. leScanCallback keeps only advertisements that pass the current
 * filters and adds them to a set that keeps growing.
 */
package io.enode.link.scanning

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import androidx.core.content.ContextCompat
import io.enode.link.model.BluetoothDevice
import io.enode.link.model.BluetoothScanFilters

class BluetoothScanner(
  private val context: Context,
  private val scanCallback: BluetoothScanCallback
) {

  /**
   * Evaluated once; if no adapter or scanner exists at that moment, null is cached and later start
   * and stop calls do nothing.
   */
  private val bluetoothLeScannerDelegate by lazy { getBluetoothScanner() }

  private var filters: List<BluetoothScanFilters>? = null
  private var scanning = false
  /**
   * The no-argument Handler uses the constructing thread's Looper, so the scheduled stop runs on
   * that thread.
   */
  private val handler = Handler()
  private val scanPeriodInMs: Long = 10000
  /**
   * Never cleared, so devices from earlier scans remain in later results; duplicates are dropped
   * according to BluetoothDevice equality.
   */
  private val foundDevices = mutableSetOf<BluetoothDevice>()
  private val leScanCallback = object : ScanCallback() {
    override fun onScanResult(
      callbackType: Int,
      result: ScanResult
    ) {
      super.onScanResult(callbackType, result)
      if (resultMatchesFilter(result)) {
        foundDevices.add(
          BluetoothDevice(result)
        )
        // Passes the live set itself each time, so receivers see every device found so far.
        scanCallback.newScanResults(foundDevices)
      }
    }

    // True when any filter shares at least one service UUID string with the advertisement. For
    // example, filter services {a, b} against advertised {b} intersect to {b} and match. Null
    // filters, a filter without services, or an advertisement without UUIDs all give false, so a
    // scan without filters reports nothing. UUID.toString is lowercase, so filter strings must be
    // lowercase to match.
    private fun resultMatchesFilter(result: ScanResult): Boolean {
      val serviceIds = result.scanRecord?.serviceUuids
        ?.map { it.toString() } ?: listOf()
      return filters?.map { filter: BluetoothScanFilters ->
        filter.services?.intersect(serviceIds)?.isNotEmpty() ?: false
      }?.contains(true) ?: false
    }
  }

  private fun getBluetoothLeScanner() = bluetoothLeScannerDelegate

  /**
   * This function attempts to acquire an instance of BluetoothLeScanner,
   * which can be used to initiate Bluetooth LE scanning. It does this by
   * first getting the BluetoothManager and then the Bluetooth adapter
   * from it. If either of these are not available, the function returns null.
   *
   * @return An instance of BluetoothLeScanner if available, otherwise null.
   */
  private fun getBluetoothScanner(): BluetoothLeScanner? {
    val bluetoothManager = ContextCompat.getSystemService(
      context,
      BluetoothManager::class.java
    )
    val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
    return bluetoothAdapter?.bluetoothLeScanner
  }

  /**
   * Checks if Bluetooth is enabled on the device.
   *
   * @return true if Bluetooth is enabled, false otherwise.
   */
  private fun isBluetoothEnabled(): Boolean {
    val bluetoothManager = ContextCompat.getSystemService(
      context,
      BluetoothManager::class.java
    )
    val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
    return bluetoothAdapter?.isEnabled ?: false
  }

  /**
   * Starts or stops scanning for BLE devices.
   *
   * Scanning will run for a predefined period of time and then stop
   * automatically.
   *
   * Prerequisites:
   *  - Bluetooth must be enabled
   *  - The app must have been granted the necessary permissions
   *
   * @return true if the scan was started or stopped, false if Bluetooth is
   * not enabled.
   */
  @SuppressLint("MissingPermission")
  fun scanLeDevice(filters: List<BluetoothScanFilters>? = null): Boolean {
    // Check if Bluetooth is enabled
    if (!isBluetoothEnabled()) return false
    // Update the filters for the scan
    this.filters = filters
    // Start the scanner or toggle off as needed
    if (!scanning) {
      // Schedule to stop scanning after a predefined period
      handler.postDelayed({
        scanning = false
        getBluetoothLeScanner()?.stopScan(leScanCallback)
        scanCallback.scanningEnded()
      }, scanPeriodInMs)
      scanning = true
      getBluetoothLeScanner()?.startScan(leScanCallback)
      scanCallback.scanningStarted()
    } else {
      scanning = false
      // The scheduled stop belongs to this scan and must not end a later one
      handler.removeCallbacksAndMessages(null)
      getBluetoothLeScanner()?.stopScan(leScanCallback)
      scanCallback.scanningEnded()
    }
    return true
  }

}
