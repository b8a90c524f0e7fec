/*
 * Hosts a link flow in a WebView and reports how it ended to the caller through the activity
 * result. onCreate inflates the layout, decodes the link token from the launching intent, sets up
 * the toolbar and WebView client, and binds a Bluetooth service. A failure at any of these steps
 * finishes the activity with RESULT_CANCELED plus an error code and description. While resumed, a
 * local broadcast receiver turns GATT broadcasts into serialized events and hands them to the
 * WebView client, keyed by the broadcast action.
 */
package io.enode.link

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.MaterialToolbar
import io.enode.link.ble.BluetoothService
import io.enode.link.bridge.ble.model.event.CharacteristicDataEvent
import io.enode.link.bridge.ble.model.event.ConnectionEvent
import io.enode.link.model.ErrorCodes
import io.enode.link.model.LinkTokenData
import io.enode.link.ui.BluetoothConstants
import io.enode.link.ui.OAuthWebViewClient
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

class LinkKit : AppCompatActivity() {

    // Created with the activity: KitContext registers its permission launcher before the start
    private val kitContext = KitContext(this)
    /**
     * Set only once the token decodes; the toolbar title and WebView URL read it, so initToolbar
     * and initWebView must run after initLinkToken.
     */
    private var linkToken: LinkTokenData? = null
    /**
     * Guards unbindService in onDestroy, since onCreate can return before binding and unbinding a
     * connection that was never bound throws IllegalArgumentException.
     */
    private var serviceBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_linkkit)
        } catch (e: Exception) {
            // Inflating a WebView fails when the system has no WebView installed
            EnodeLog.e("$LOG_PREFIX Unable to create the WebView", e)
            returnActivityExited(Activity.RESULT_CANCELED, ErrorCodes.webViewNotInstalled, e.message ?: "WebView unavailable")
            return
        }
        // On false, returnActivityExited has already called finish, so the rest of setup is
        // skipped.
        if (!initLinkToken()) return
        kitContext.urlHostOverride = intent.getStringExtra(INTENT_URL_HOST_OVERRIDE)
        initToolbar()
        initWebView()
        bindService(Intent(this, BluetoothService::class.java), serviceConnection, BIND_AUTO_CREATE)
        serviceBound = true
    }

    /**
     * Returns false after finishing with a cancel result when the extra is missing or fromBase64
     * gives null; each outcome has its own error code.
     */
    private fun initLinkToken(): Boolean {
        val token = intent.getStringExtra(INTENT_LINK_TOKEN) ?: run {
            returnActivityExited(Activity.RESULT_CANCELED, ErrorCodes.missingLinkToken, "No link token was given")
            return false
        }
        val tokenData = LinkTokenData.fromBase64(token) ?: run {
            returnActivityExited(Activity.RESULT_CANCELED, ErrorCodes.malformedLinkToken, "The link token could not be decoded")
            return false
        }
        linkToken = tokenData
        // Logging is set up here because it needs the base URL and state carried by the token.
        EnodeLog.initialize(this, tokenData.baseUrl, tokenData.state)
        // The callback runs when the client reaches the token's redirect URI and ends the activity
        // as RESULT_OK without error extras.
        kitContext.linkKitWebViewClient.configureLinkRedirectUri(tokenData.urlData.redirectUri) {
            returnActivityExited(Activity.RESULT_OK)
        }
        return true
    }

    private fun initToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.linkkitToolbar)
        toolbar.setNavigationOnClickListener {
            returnActivityExited(Activity.RESULT_CANCELED, ErrorCodes.cancelledByUser, "The user closed LinkKit")
        }
        val title = findViewById<TextView>(R.id.linkkitToolbarTitle)
        title.text = linkToken?.urlData?.linkUrl
    }

    private fun initWebView() {
        // The client reports its own failures through this callback, which passes its error code
        // and description straight into the cancel result.
        kitContext.linkKitWebViewClient.initWebView(linkToken?.urlData?.linkUrl ?: "") { errorCode, description ->
            returnActivityExited(Activity.RESULT_CANCELED, errorCode, description)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and removed in onPause, so GATT events reach the WebView only
        // while the activity is in the foreground; the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
    }

    override fun onDestroy() {
        EnodeLog.flushImmediate()
        OAuthWebViewClient.removeListener(kitContext.linkKitWebViewClient)
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        super.onDestroy()
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The safe cast leaves bluetoothService null if the binder is not this service's
            // LocalBinder.
            kitContext.bluetoothService = (service as? BluetoothService.LocalBinder)?.getService()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            kitContext.bluetoothService = null
        }
    }

    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an action are dropped.
            val action = intent.action ?: return
            val address = intent.getStringExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS) ?: ""
            // Only characteristic changes carry UUIDs and a hex value. Connected and disconnected
            // both become a ConnectionEvent with just the address, so the action passed to resolve
            // is what tells them apart. Missing extras become empty strings.
            val event = when (action) {
                BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED -> CharacteristicDataEvent(
                    address = address,
                    serviceUUID = intent.getStringExtra(BluetoothConstants.INTENT_DATA_SERVICE_UUID) ?: "",
                    characteristicUUID = intent.getStringExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_UUID) ?: "",
                    hex = intent.getStringExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_VALUE) ?: ""
                )
                else -> ConnectionEvent(address)
            }
            kitContext.linkKitWebViewClient.resolve(action, event.serialize())
        }
    }

    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothConstants.ACTION_GATT_DEVICE_CONNECTED)
        intentFilter.addAction(BluetoothConstants.ACTION_GATT_DEVICE_DISCONNECTED)
        intentFilter.addAction(BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED)
        return intentFilter
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first leaves external content, then steps back through WebView history, and cancels
        // the flow only when neither applies.
        val webView = findViewById<WebView>(R.id.linkkitWebView)
        if (kitContext.isDisplayingExternalContent) {
            kitContext.setExternalWebViewEnabled(false)
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            returnActivityExited(Activity.RESULT_CANCELED, ErrorCodes.cancelledByUser, "The user closed LinkKit")
        }
    }

    /**
     * For RESULT_OK the error extras are omitted. Any other result carries both keys, even when
     * their values are null. For example, pressing back with no history gives RESULT_CANCELED with
     * cancelledByUser.
     */
    private fun returnActivityExited(result: Int, errorCode: String? = null, description: String? = null) {
        val returnIntent = Intent()
        if (result != Activity.RESULT_OK) {
            returnIntent.putExtra(INTENT_ERROR_CODE, errorCode)
            returnIntent.putExtra(INTENT_ERROR_DESCRIPTION, description)
        }
        setResult(result, returnIntent)
        finish()
    }

    companion object {
        /**
         * The first two keys are read from the launching intent; the error keys are written to the
         * result intent.
         */
        const val INTENT_LINK_TOKEN = "LinkToken"
        const val INTENT_URL_HOST_OVERRIDE = "LinkUrlHostOverride"
        const val INTENT_ERROR_CODE = "LinkErrorCode"
        const val INTENT_ERROR_DESCRIPTION = "LinkErrorDescription"

        private const val LOG_PREFIX = "[LinkKit]"
    }
}
