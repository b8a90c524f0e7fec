package io.enode.link.bridge.ble

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.webkit.JavascriptInterface
import io.enode.link.R
import io.enode.link.ble.BLEScanner
import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.ble.IBluetoothRemoteGATTDescriptor
import io.enode.link.ble.IBluetoothRemoteGATTService
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDescriptorMessage
import io.enode.link.bridge.ble.model.IServiceMessage
import io.enode.link.bridge.ble.model.request.CharacteristicRequest
import io.enode.link.bridge.ble.model.request.CharacteristicWriteRequest
import io.enode.link.bridge.ble.model.request.ConnectionRequest
import io.enode.link.bridge.ble.model.request.DescriptorRequest
import io.enode.link.bridge.ble.model.request.DescriptorWriteRequest
import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.bridge.ble.model.request.ServiceRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.bridge.ble.model.response.RequestDeviceResponse
import io.enode.link.bridge.ble.model.response.ValueResponse
import io.enode.link.ui.BluetoothDialog
import io.enode.link.ui.RequestDeviceError
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext
import java.util.UUID
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

/**
 * The JavaScript bluetooth API for `window.Bluetooth`.
 *
 * LinkKit exposes BLE interface for communicating with a specific set of bluetooth devices that can be accessed by the mobile device.
 *
 * In order to connect to a nearby bluetooth devices, you must first deploy a device scanner:
 *
 * `const device = await navigator.bluetooth.requestDevice(...)`
 *
 * This will find and match devices that meets certain criterias, and then you can connect to the device
 * and read the contents of the device's peripheral.
 *
 * Just like the internet, you access the data of a peripherial device using GATT tables. Once connected, you grab the
 * primary GATT service:
 *
 * `const service = await device.gatt.getPrimaryService(<uuid>)`
 *
 * From then on, traversing tables should be familiar (reading with UUID):
 *
 * `const charactersiric = await service.getCharacteristic(<uuid>)`
 * `const descriptor = await charactersiric.getDescriptor(<uuid>)`
 * `const rawData = await descriptor.readValue()`
 *
 * And writing with hex data:
 *
 * `const data = new Uint8Array([0xDA, 0xFD])`
 * `await descriptor.writeValue(data)`
 *
 * Notifications:
 * `await characteristic.startNotifications()`
 * `characteristic.addEventListener("characteristicvaluechanged", e => console.log(e))`
 * `characteristic.stopNotifications()`
 *
 * @property kitContext the context of where the kit is referenced
 */
@Suppress("unused")
internal class BluetoothInterface(private val kitContext: KitContext) {

  companion object {
    private const val LOG_PREFIX = "[BluetoothInterface] "
  }

  /**
   * Request a single bluetooth device with given filter.
   *
   * In the event that the mobile device does not have
   * any Bluetooth enabled, this call will throw an error.
   * Be sure to only call this method when the user has
   * explicitly acknowledged the intent to connect with
   * a bluetooth device!
   *
   * Supported filter params:
   * * name
   * * serviceUUID
   * * acceptAllDevices
   * * deviceFirstUUID
   * * deviceMagicSelect
   *
   * There are no sharp edges when it comes to using
   * `deviceFirstUUID` or `deviceMagicSelect`. If either
   * of them are set to `true` while `acceptsAllDevices`
   * is set to false, then the first found device will be
   * used.
   *
   * Returns `deviceUUID` and `deviceName` on success.
   *
   * ```ts
   * // With magic select:
   * await navigator.bluetooth.requestDevice({"magicSelect":"00001804-0000-1000-8000-00805f9b34fb"})
   *
   * // With NRF Beacon Service filter:
   * await navigator.bluetooth.requestDevice({"serviceUUID":"00001804-0000-1000-8000-00805f9b34fb"})
   *
   * // For specific service, using a [0,1,2] to match
   * // the 1800, ffff and 2a06 uuids.
   * await navigator.bluetooth.requestDevice({"filters":[{"deviceUUIDFilter":["00001800-0000-1000-8000-00805f9b34fb","0000ffff-0000-1000-8000-00805f9b34fb","00002a06-0000-1000-8000-00805f9b34fb"],"deviceFirstUUIDFilter":true}]})
   *
   * // Deploy a requestDevice() for a device with a specific
   * // name:
   * await navigator.bluetooth.requestDevice({"name":"Taxi Service"})
   *
   * // Use a dialog for user to pick the peripheral device:
   * await navigator.bluetooth.requestDevice({"acceptAllDevices":true})
   * ```
   */
  @JavascriptInterface
  fun requestDevice(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("requestDevice", returnChannel, input, RequestDeviceRequest.serializer())
      kitContext.requestPermissions { permissionGranted ->
        if (!permissionGranted) {
          reject(returnChannel, Exception(RequestDeviceError.PERMISSIONS_DENIED.failureReason))
          return@requestPermissions
        }
        try {
          kitContext.checkBLEHardwareState()
          BLEScanner(kitContext.activity, ScannerCallback(returnChannel, req)).scan(req)
        } catch (ex: java.lang.Exception) {
          reject(returnChannel, ex)
        }
      }
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Implements the [BLEScanner.Callback] for the GATT interfaces required
   * for properly consuming device data.
   */
  inner class ScannerCallback(val returnChannel: String, private val req: RequestDeviceRequest) : BLEScanner.Callback {

    private var scanner: BluetoothLeScanner? = null
    private var isDone = false;
    private val foundDevices = mutableSetOf<ScanResult>()

    private val dialog: BluetoothDialog = BluetoothDialog.newInstance(
      /* title = */ kitContext.activity.getString(R.string.linkkitBluetoothDialogTitle),
      /* callback = */ BluetoothInterfaceScannerCallbackDialogClosure(this, this@BluetoothInterface)
    )

    override fun onScanStarted(scanner: BluetoothLeScanner?) {
      this.scanner = scanner
      if (req.magicSelect.isNullOrEmpty()) {
        dialog.show(kitContext.activity.supportFragmentManager, "BluetoothDialog")
        dialog.showProgressBar()
      }
    }

    override fun onScanEnded(scanner: BluetoothLeScanner?) {
      if (!req.magicSelect.isNullOrEmpty()) {
        if (isDone) return // nothing to do
        if(foundDevices.isEmpty()) {
          reject(returnChannel, Exception("automatic device selection timed out"))
          // TODO: auto pick from these devices in the magic select business.
          return
        }
        reject(returnChannel, Exception("automatic device selection timed out"))
        return
      }
      kitContext.activity.runOnUiThread { dialog.hideProgressBar() }
    }

    @SuppressLint("MissingPermission")
    override fun onDeviceSelected(result: ScanResult) {
      if (isDone) return // nothing to do
      isDone = true
      val address = result.device.address
      val name = result.device.name
      val resp = RequestDeviceResponse(address = address, name = name)
      resolve(returnChannel, resp.serialize())
    }

    override fun onDeviceFound(result: ScanResult) {
      foundDevices.add(result)
      if (req.magicSelect.isNullOrEmpty())
        dialog.updateItems(
          newItems = setOf(result),
        )
    }
  }

  /**
   * Establish a connection with the requested device gatt `address`.
   *
   * Please note that calling this multiple times will not do anything unless
   * `shouldAutoConnect` parameter is set to false.
   *
   * This function will return immediately if the device is already precent in the 
   * connectedDevices map.
   *
   * ```ts
   * await device.gatt.connect("AA:BB:DD:EE")
   * ```
   *
   * Will only return if gatt was actually able to connect.
   */
  @JavascriptInterface
  fun gattConnect(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("gattConnect", returnChannel, input, ConnectionRequest.serializer())
      kitContext.getBLEService().connect(req.address)
      resolve(returnChannel, EmptyResponse().serialize())
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Disconnect from a given gatt peripheral device using UUID of the device.
   *
   * ```ts
   * await gatt.disconnect("AA:BB:DD:EE")
   * ```
   *
   * Will throw on error with message.
   */
  @JavascriptInterface
  fun gattDisconnect(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("gattDisconnect", returnChannel, input, ConnectionRequest.serializer())
      kitContext.getBLEService().disconnect(req.address)
      resolve(returnChannel, EmptyResponse().serialize())
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Grab the BluetoothRemoteGATTService of the primary GATT service.
   *
   * ```ts
   * const serv = await device.gatt.getPrimaryService("AA:BB:DD:EE", "0000ffff-0000-1000-8000-00805f9b34fb")
   * ```
   *
   * Will throw on error with message.
   */
  @JavascriptInterface
  fun getPrimaryService(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("getPrimaryService", returnChannel, input, ServiceRequest.serializer())
      mustGetService(returnChannel, req) {
        resolve(returnChannel, EmptyResponse().serialize())
        // TODO: this call does nothing atm :(
      }
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Grab the BluetoothRemoteGATTCharacteristic from the 
   * service's specified characteristi UUID.
   *
   * You must have called startNotifications() at least once
   * before depending on your `addEventListener()` for the
   * characteristic.
   *
   * ```ts
   * const service2aXX = await service.getCharacteristic("00002a24-0000-1000-8000-00805f9b34fb")
   * service2aXX.addEventListener("characteristicvaluechanged", (event) => console.log("event:", event))
   * await service2aXX.startNotifications()
   * ```
   *
   * Please note that the startNotifications() 
   * function is blocking and will not return
   * until the device calls the characteristic.
   *
   * Will never throw, use stdlog if
   * startNotification() hangs. TODO: implement
   * a timeout for startNotifications() to free the
   * caller.
   */
  @JavascriptInterface
  fun getCharacteristic(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("getCharacteristic", returnChannel, input, CharacteristicRequest.serializer())
      mustGetCharacteristic(returnChannel, req) {
        resolve(returnChannel, EmptyResponse().serialize())
        // nothing to do here, this call does nothing...
      }
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Grab the BluetoothRemoteGATTDescriptor from the requested characteristic
   * using the given descriptor uuid.
   *
   * Will throw if descriptor could not be found, or any error that
   * mustGetX suite throws.
   *
   * ```ts
   * const descriptorBattery = await service2aXX.getDescriptor("00002a06-0000-1000-8000-00805f9b34fb")
   * ```
   */
  @JavascriptInterface
  fun getDescriptor(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("getDescriptor", returnChannel, input, DescriptorRequest.serializer())
      mustGetDescriptor(returnChannel, req) {
        resolve(returnChannel, EmptyResponse().serialize())
       // nothing to do here, this call does nothing :(
      }
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Read the value of the given characteristic.
   *
   * Will throw on error with message.
   *
   * ```ts
   * const hexValue = await characteristic.readValue()
   * ```
   */
  @JavascriptInterface
  fun readCharacteristic(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("readCharacteristic", returnChannel, input, CharacteristicRequest.serializer())
      mustGetCharacteristic(returnChannel, req) {
        resolve(returnChannel, ValueResponse(DataHelper.bytesToHex(it.readValue())).serialize())
        // value is part of characteristic, not service
      }
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Write data to the given characteristic and destroy
   * the contents of the existing buffer.
   *
   * ```ts
   * await descriptor.writeValue(dataBuffer)
   * ```
   *
   * Will throw on error with message.
   */
  @JavascriptInterface
  fun writeCharacteristic(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("writeCharacteristic", returnChannel, input, CharacteristicWriteRequest.serializer())
      mustGetCharacteristic(returnChannel, req, BluetoothInterfaceWriteCharacteristicClosure(req, this, returnChannel))
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Start listening to a characteristic for incoming
   * data for that characteristic.
   *
   * Do not call startNotifications multiple times for the same characteristic.
   * Instead, call `stopNotifications()` and then call `startNotifications()`
   *
   * Please note that this subscription is only possible if the GATT characteristic
   * if actually possible to listen on, otherwise, this function will hang and
   * never return!
   *
   * ```ts
   * await peripheral.startNotifications()
   * ```
   *
   * Will throw on error with message, will never
   * be called once blec.startNotifications() returns.
   */
  @JavascriptInterface
  fun startNotifications(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("startNotifications", returnChannel, input, CharacteristicRequest.serializer())
      mustGetCharacteristic(returnChannel, req) {
        it.startNotifications(
          BluetoothInterfaceStartNotificationsClosure(this, returnChannel)
        )
      }
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Should be called to stop listening for incoming data updates from the
   * given peripheral's characteristic.
   * ```ts
   * await device.gatt.stopNotifications("AA:BB:CC:DD")
   * ```
   */
  @JavascriptInterface
  fun stopNotifications(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("stopNotifications", returnChannel, input, CharacteristicRequest.serializer())
      mustGetCharacteristic(returnChannel, req) {
        it.stopNotifications(
          BluetoothInterfaceStopNotificationsClosure(this, returnChannel)
        )
      }
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Read the value from the given descriptor.
   *
   * ```ts
   * const cs = descriptor.readValue("...", "...")
   * ```
   *
   * Will throw on error with message.
   */
  @JavascriptInterface
  fun readDescriptor(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("readDescriptor", returnChannel, input, DescriptorRequest.serializer())
      mustGetDescriptor(returnChannel, req) {
        resolve(returnChannel, ValueResponse(DataHelper.bytesToHex(it.readValue())).serialize())
      }
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Write the given buffer to descriptor.
   *
   * ```ts
   * descripto.writeValue(dataBuffer)
   * ```
   * 
   * Will throw on error with message.
   */
  @JavascriptInterface
  fun writeDescriptor(returnChannel: String, input: String?) {
    try {
      val req = extractRequest("writeDescriptor", returnChannel, input, DescriptorWriteRequest.serializer())
      mustGetDescriptor(returnChannel, req, BluetoothInterfaceWriteDescriptorClosure(req, this, returnChannel))
    } catch (ex: java.lang.Exception) {
      reject(returnChannel, ex)
    }
  }

  /**
   * Wrapper for LinkKitWebViewClient.reject(returnChannel, exception)
   *
   * @param returnChannel
   * @param exception exception that will reject this channel
   */
  internal fun reject(returnChannel: String, exception: java.lang.Exception) {
    kitContext.linkKitWebViewClient.reject(returnChannel, exception)
  }

  /**
   * Wrapper for LinkKitWebViewClient.resolve(returnChannel, string)
   *
   * @param returnChannel
   * @param response a json string to resolve the given returnChannel
   */
  internal fun resolve(returnChannel: String, response: String) {
    kitContext.linkKitWebViewClient.resolve(returnChannel, response)
  }

  /**
   * extract a request for a given javascript call
   *
   * just a convenience/readibility wrapper
   *
   * @param func name of the request calling this function, used for logging purposes (so if name of request changes, it changes here)
   * @param returnChannel the return channel for the resolve/reject
   * @param input the json
   * @param serializer the deserializer for the request type
   * @returns the decoded request
   */
  private fun <T> extractRequest(func: String, returnChannel: String, input: String?, serializer: DeserializationStrategy<T>): T {
    if (input == null) {
      val ex = Exception("$func() called without request body")
      EnodeLog.e("$LOG_PREFIX Every function must have a request body", ex)
      throw ex
    } else {
      EnodeLog.i("$LOG_PREFIX$func($input) with return channel ${returnChannel}")

      // Needz ble!
      kitContext.checkBLEHardwareState()

      // Parse input
      return Json.decodeFromString(serializer, input)
    }
  }

  /**
   * Get a service from a given gatt service uuid.
   *
   * Will either put the service in callback or call
   * reject() if failed.
   *
   * @param returnChannel
   * @param req request carrying the device address and service uuid
   * @param callback success function to call if service as properly been resolved
   */
  private fun mustGetService(returnChannel: String, req: IServiceMessage, callback: (service: IBluetoothRemoteGATTService) -> Unit) {
    try {
      val gatt = kitContext.getBLEService().getGATT(req.address)
      gatt.getPrimaryService(UUID.fromString(req.serviceUUID)) { service, ex ->
        if (ex != null) {
          reject(returnChannel, ex)
        } else if (service == null) {
          reject(returnChannel, Exception("Invalid Service UUID"))
        } else {
          callback(service)
        }
      }
    } catch (e: java.lang.Exception) {
      reject(returnChannel, e)
    }
  }

  /**
   * Get a characteristic from a given gatt characteristic uuid.
   *
   * Will either put the characteristic in callback or call
   * reject() if failed.
   *
   * @param returnChannel
   * @param req request carrying the device address, service and characteristic uuids
   * @param callback success function to call if characteristic as properly been resolved
   */
  private fun mustGetCharacteristic(returnChannel: String, req: ICharacteristicMessage, callback: (service: IBluetoothRemoteGATTCharacteristic) -> Unit) {
    mustGetService(returnChannel, req, BluetoothInterfaceMustGetCharacteristicClosure(req, this, callback, returnChannel))
  }

  /**
   * Get a descriptor using the mustGetCharacteristic wrapper.
   *
   * Since mustGetCharacteristic calls reject on failure,
   * this only needs to handle the success path.
   *
   * @param returnChannel to send failures to
   * @param req object to base this descriptor on.
   * @param callback with BluetoothDescriptor as success entry.
   */
  private fun mustGetDescriptor(returnChannel: String, req: IDescriptorMessage, callback: (service: IBluetoothRemoteGATTDescriptor) -> Unit) {
    mustGetCharacteristic(returnChannel, req, BluetoothInterfaceMustGetDescriptorClosure(req, this, callback, returnChannel))
  }
}
