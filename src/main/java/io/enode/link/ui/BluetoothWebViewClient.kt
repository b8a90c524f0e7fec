/*
 * Bridges native Bluetooth results into a web page. Each page start schedules a JavaScript setup
 * call, and the return methods call the page's AndroidCallbackHandler with the channel name stored
 * for that kind of request, a result and, on failure, an error message. The caller must set each
 * channel field before the matching return method runs; otherwise the text null is sent as the
 * channel. A load of the configured finish URL is intercepted and reported through
 * RedirectCallback.
 */
package io.enode.link.ui

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.enode.link.model.BluetoothDevice

class BluetoothWebViewClient(private val callback: RedirectCallback) : WebViewClient() {

    /**
     * These channel names are passed back as the first argument of AndroidCallbackHandler;
     * connectDeviceCallbackChannel serves both the connected reply and the disconnected reply.
     */
    var requestDeviceCallbackChannel: String? = null
    var connectDeviceCallbackChannel: String? = null
    var getPrimaryServiceCallbackChannel: String? = null
    var startNotificationCallbackChannel: String? = null
    var writeValueCallbackChannel: String? = null

    var linkFinishedRedirectUrl: String? = null
    /**
     * A fixed id for the visual state callback; onComplete only goes on when the id it receives
     * equals this one.
     */
    private val requestId = 100L

    interface RedirectCallback {
        fun redirectSuccess()

    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        view?.apply {
            // Waits until the page's current content is ready to draw before starting the delayed
            // setup. This runs on every page start, so each navigation schedules its own setup.
            postVisualStateCallback(
                requestId,
                object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        if (this@BluetoothWebViewClient.requestId == requestId) {
                            initAndroidSdk(view)
                        }
                    }
                }
            )
        }
    }

    private fun initAndroidSdk(view: WebView?) {
        val handler = Handler(Looper.getMainLooper())
        // Runs on the main thread 10000 ms later; the init call goes first and the version object
        // is defined after it.
        handler.postDelayed({
            Log.i("BluetoothWebViewClient", "Initialising Android SDK")
            view?.evaluateJavascript("AndroidSDKInit();", null)

            view?.evaluateJavascript(getVersionInfo(), null)
        }, 10000)
    }

    private fun getVersionInfo(): String {
        // On API level 34 the script sets os_version to "34", while sdk_version is fixed text.
        return "window._LINK_UI_SDK = {" +
                "  os: \"android\"," +
                "  sdk_version: \"0.1\"," +
                "  os_version: \"${Build.VERSION.SDK_INT}\"" +
                "};"
    }

    fun returnRequestDeviceError(view: WebView?) {
        Log.i("BluetoothWebViewClient", "Error requesting device")
        // Sends undefined as the result and an error message as the third argument, the failure
        // form the other methods also use.
        val js = "AndroidCallbackHandler(" +
                "\"$requestDeviceCallbackChannel\"" +
                ", undefined" +
                ", \"Bluetooth not available\"" +
                ");"
        view?.evaluateJavascript(js, null)
    }

    fun returnRequestedDevice(view: WebView?, device: BluetoothDevice?) {
        Log.i("BluetoothWebViewClient", "Returning " + device.toString())
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; a"b becomes a\"b inside the JS string. A null device becomes the text null.
        val deviceString = device.toString().replace("\\", "\\\\").replace("\"", "\\\"")

        val js = "AndroidCallbackHandler(" +
                "\"$requestDeviceCallbackChannel\"" +
                "," +
                "\"$deviceString\"" +
                ");"
        view?.evaluateJavascript(js, null)
    }

    fun returnConnectedDevice(view: WebView?, deviceAddress: String?) {
        Log.i("BluetoothWebViewClient", "Connected $deviceAddress")

        val js = "AndroidCallbackHandler(" +
                "\"$connectDeviceCallbackChannel\"" +
                "," +
                "\"$deviceAddress\"" +
                ");"
        view?.evaluateJavascript(js, null)
    }

    fun returnDisconnectedDevice(view: WebView?) {
        val js = "AndroidCallbackHandler(" +
                "\"$connectDeviceCallbackChannel\"" +
                ", null" +
                ", \"Unable to connect to device\"" +
                ");"
        view?.evaluateJavascript(js, null)
    }

    fun returnPrimaryService(view: WebView?, charIds: String?) {
        Log.i("BluetoothWebViewClient", "Primary Services " + charIds.toString())
        val foundChars = charIds.toString().replace("\\", "\\\\").replace("\"", "\\\"")

        val js = "AndroidCallbackHandler(" +
                "\"$getPrimaryServiceCallbackChannel\"" +
                "," +
                "\"$foundChars\"" +
                ");"
        view?.evaluateJavascript(js, null)
    }

    fun returnDataRead(view: WebView?, data: String?) {
        Log.i("BluetoothWebViewClient", "Data read from device: $data")
        // A null reading is sent as an empty string.
        val dataStr = data ?: ""
        val js = "AndroidCallbackHandler(" +
                "\"$startNotificationCallbackChannel\"" +
                ", \"$dataStr\"" +
                ",);"
        view?.evaluateJavascript(js, null)
    }

    fun returnDataWritten(view: WebView?, success: Boolean) {
        Log.i("BluetoothWebViewClient", "Response from data written. Success: $success")
        // On success an empty string is sent as the result; on failure undefined is sent with an
        // error message.
        val js = if (success) {
            "AndroidCallbackHandler(\"$writeValueCallbackChannel\", \"\");"
        } else {
            "AndroidCallbackHandler(\"$writeValueCallbackChannel\", undefined" +
                    ",\"Unable to write data\");"
        }
        view?.evaluateJavascript(js, null)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val currentRedirectedUrl = request?.url.toString()
        // Only an exact string match counts. Returning true stops the WebView from loading the
        // finish URL, and any other URL loads normally.
        if ((currentRedirectedUrl == linkFinishedRedirectUrl)) {
            callback.redirectSuccess()
            return true
        }
        return false
    }

}
