/*
 * Receives Bluetooth requests from page JavaScript through a WebView bridge and forwards them to a
 * BluetoothScanCallback, passing the caller's channel string along with each one. Each method
 * first checks the arguments it needs; if any of them is null, it does nothing and reports no
 * error. None of the methods passes connectionId on to the callback.
 */
package io.enode.link.web

import android.util.Log
import android.webkit.JavascriptInterface
import io.enode.link.model.RequestDeviceRequest
import io.enode.link.scanning.BluetoothScanCallback
import kotlinx.serialization.json.Json

class BluetoothInterface(private val callback: BluetoothScanCallback) {

    /** Bluetooth calls **/

    @JavascriptInterface
    fun requestDevice(channel: String?, jsonData: String?) {
        // Only jsonData has to be non-null, and a null channel is passed on as is. Only the
        // filters field of the decoded RequestDeviceRequest reaches the scanner, and malformed
        // JSON makes decodeFromString throw out of this bridge call.
        jsonData?.let {
            val scanOptions = Json.decodeFromString<RequestDeviceRequest>(it).filters
            callback.startScanner(channel, scanOptions)
        }
    }

    @JavascriptInterface
    fun connect(channel: String?, deviceId: String?) {
        // Only deviceId is checked; channel may be null.
        deviceId?.let {
            callback.connectToDevice(channel, deviceId)
        }
    }

    @JavascriptInterface
    fun getPrimaryService(channel: String?, connectionId: String?, serviceId: String?) {
        // The service lookup uses only channel and serviceId.
        serviceId?.let {
            callback.getPrimaryService(channel, serviceId)
        }
    }

    @JavascriptInterface
    fun startNotifications(channel: String?, connectionId: String?, serviceId: String?, characteristicId: String?) {
        // Unlike requestDevice and connect, this call also requires a non-null channel.
        channel?.let { id ->
            serviceId?.let { service ->
                characteristicId?.let {
                    callback.startNotifications(
                        channel = id,
                        serviceId = service,
                        characteristicId = characteristicId
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun stopNotifications(channel: String?, connectionId: String?, serviceId: String?, characteristicId: String?) {
        Log.i("BluetoothInterface", "To do -- Stop Notifications")
    }

    @JavascriptInterface
    fun writeValueWithResponse(channel: String?,
                               connectionId: String?,
                               serviceId: String?,
                               characteristicId: String?,
                               message: String?) {
        // A write needs a non-null serviceId, characteristicId and message, but channel may be
        // null.
        serviceId?.let { service->
            characteristicId?.let { characteristic ->
                message?.let { msg ->
                    callback.writeValueWithResponse(
                        channel = channel,
                        serviceId = service,
                        characteristicId = characteristic,
                        message = msg
                    )
                }
            }
        }
    }


    @JavascriptInterface
    fun reject(reason: String?) {
        Log.i("Todo", "Handle rejection")
    }
}
