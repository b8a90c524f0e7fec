/*
 * Declares the events a BLE client component handles: scanner requests, scan start and end, device
 * results, and GATT operations addressed by channel, service and characteristic ids.
 * BluetoothScanner calls scanningStarted, scanningEnded and newScanResults.
 */
package io.enode.link.scanning

import io.enode.link.model.BluetoothDevice
import io.enode.link.model.BluetoothScanFilters

interface BluetoothScanCallback {

  fun startScanner(
    channel: String?,
    filters: List<BluetoothScanFilters>?
  )

  fun scanningStarted()

  fun scanningEnded()

  fun newScanResults(devices: Set<BluetoothDevice>)

  fun connectToDevice(channel: String?, deviceId: String)

  fun getPrimaryService(channel: String?, serviceId: String)

  fun startNotifications(
    channel: String,
    serviceId: String,
    characteristicId: String
  )

  fun writeValueWithResponse(
    channel: String?,
    serviceId: String,
    characteristicId: String,
    message: String
  )

  fun oauthCapture(oauthUrl: String, interceptUrl: String, returnUrl: String, customHeaders: String?)

}
