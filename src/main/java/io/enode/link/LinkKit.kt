package io.enode.link

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import io.enode.link.model.BluetoothDevice
import io.enode.link.model.BluetoothScanFilters
import io.enode.link.scanning.BluetoothLeService
import io.enode.link.scanning.BluetoothScanCallback
import io.enode.link.scanning.BluetoothScanner
import io.enode.link.scanning.LocalBinder
import io.enode.link.ui.BluetoothDialog
import io.enode.link.ui.BluetoothWebViewClient
import io.enode.link.web.BluetoothInterface
import unnamed.LinkToken

class LinkKit : AppCompatActivity(), BluetoothDialog.BluetoothDialogListener, BluetoothWebViewClient.RedirectCallback {

    private var linkToken: LinkToken? = null
    private var bluetoothDialog: BluetoothDialog? = null
    private var bluetoothService: BluetoothLeService? = null
    private var deviceAddress: String? = null
    private var serviceBound = false

    private val bluetoothWebViewClient: BluetoothWebViewClient = BluetoothWebViewClient(this)

    private val characteristics = HashMap<String, List<BluetoothGattCharacteristic>?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linkkit)
        initLinkToken()
        initToolbar()
        initWebView()
    }

    private fun initLinkToken() {
        intent.getStringExtra(INTENT_LINK_TOKEN)?.let {
            linkToken = LinkToken(it)
            bluetoothWebViewClient.setLinkFinishedRedirectUrl(linkToken?.redirectUri)
        }
    }

    private fun initToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.linkkitToolbar)
        toolbar.setNavigationOnClickListener {
            returnActivityExited(Activity.RESULT_CANCELED)
        }
        val title = findViewById<TextView>(R.id.linkkitToolbarTitle)
        title.text = linkToken?.linkUrl
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // set the web view to enable javascript and loads the URL
        val webView = findViewById<WebView>(R.id.linkkitWebView)
        webView.webViewClient = WebViewClient()
        webView.loadUrl(linkToken?.linkUrl ?: "")
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = bluetoothWebViewClient
        webView.addJavascriptInterface(BluetoothInterface(scanCallback), "AndroidBluetooth")
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        bluetoothService?.let { service ->
            val result = deviceAddress?.let { service.connect(it) } ?: return
            Log.d("MainActivity", "Connect request result=$result")
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(gattUpdateReceiver)
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            bluetoothService = (service as LocalBinder).service
            bluetoothService?.let { bluetooth ->
                if (!bluetooth.initialize()) {
                    Log.e("MainActivity", "Unable to initialize Bluetooth")
                    finish()
                }
                // perform device connection
                deviceAddress?.let { bluetooth.connect(deviceAddress ?: "") }
            }

        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            bluetoothService = null
        }
    }

    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_GATT_CONNECTED -> {
                    Log.i("Avery", "Connected")
                }
                ACTION_GATT_DISCONNECTED -> {
                    Log.i("Avery", "Disconnected")
                    val webView = findViewById<WebView>(R.id.linkkitWebView)
                    bluetoothWebViewClient.returnDisconnectedDevice(webView)
                }
                ACTION_GATT_SERVICES_DISCOVERED -> {
                    getGattServices(bluetoothService?.supportedGattServices)
                    val webView = findViewById<WebView>(R.id.linkkitWebView)
                    bluetoothWebViewClient.returnConnectedDevice(webView, deviceAddress)
                }
                ACTION_DATA_AVAILABLE -> {
                    val webView = findViewById<WebView>(R.id.linkkitWebView)
                    val data = intent.getStringExtra("data")
                    bluetoothWebViewClient.returnDataRead(webView, data)
                }
                ACTION_DATA_WRITTEN -> {
                    val webView = findViewById<WebView>(R.id.linkkitWebView)
                    val success = intent.getBooleanExtra("success", false)
                    bluetoothWebViewClient.returnDataWritten(webView, success)
                }
            }
        }
    }

    private fun getGattServices(gattServices: List<BluetoothGattService?>?) {
        if (gattServices == null) return
        // Loops through available GATT Services.
        characteristics.clear()
        for (gattService in gattServices) {
            characteristics[gattService?.uuid.toString()] = gattService?.characteristics
        }
    }

    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_GATT_CONNECTED)
        intentFilter.addAction(ACTION_GATT_DISCONNECTED)
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(ACTION_DATA_AVAILABLE)
        intentFilter.addAction(ACTION_DATA_WRITTEN)
        return intentFilter
    }

    private fun showBluetoothDevicesDialog() {
        val dialogTitle = getString(R.string.linkkitBluetoothDialogTitle)
        bluetoothDialog = BluetoothDialog.newInstance(dialogTitle)
        bluetoothDialog?.show(supportFragmentManager, "BluetoothDialog")
    }

    @SuppressLint("MissingPermission")
    override fun onItemSelected(item: BluetoothDevice?) {
        bluetoothDialog?.dismiss()

        val webView = findViewById<WebView>(R.id.linkkitWebView)
        bluetoothWebViewClient.returnRequestedDevice(webView, item)
    }

    private fun connectToDeviceAddress() {
        if (serviceBound) {
            unbindService(serviceConnection)
        }
        val gattServiceIntent = Intent(this, BluetoothLeService::class.java)
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)
        serviceBound = true
    }

    private val scanCallback = object : BluetoothScanCallback {

        var filters: List<BluetoothScanFilters>? = null

        private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { isGranted: Map<String, Boolean> ->
            handlePermissions(isGranted)
        }

        override fun startScanner(channel: String?, filters: List<BluetoothScanFilters>?) {
            this.filters = filters
            bluetoothWebViewClient.setRequestDeviceCallbackChannel(channel)
            requestBluetoothPermission()
        }

        private fun requestBluetoothPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val permissions = arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
                requestPermissionLauncher.launch(permissions)
            } else {
                val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                requestPermissionLauncher.launch(permissions)
            }
        }

        private fun handleRequestDeviceError() {
            val webView = findViewById<WebView>(R.id.linkkitWebView)
            bluetoothWebViewClient.returnRequestDeviceError(webView)
            bluetoothDialog?.dismiss()
        }

        override fun scanningStarted() {
            bluetoothDialog?.showProgressBar()
        }

        override fun scanningEnded() {
            bluetoothDialog?.hideProgressBar()
        }

        override fun newScanResults(devices: Set<BluetoothDevice>) {
            runOnUiThread {
                bluetoothDialog?.updateItems(devices)
            }
        }

        override fun connectToDevice(channel: String?, deviceId: String) {
            bluetoothWebViewClient.setConnectDeviceCallbackChannel(channel)
            deviceAddress = deviceId
            connectToDeviceAddress()
        }

        override fun getPrimaryService(channel: String?, serviceId: String) {
            bluetoothWebViewClient.setGetPrimaryServiceCallbackChannel(channel)
            val charIds = characteristics[serviceId]?.map { it?.uuid }?.joinToString("\",\"", "[\"", "\"]")
            runOnUiThread {
                val webView = findViewById<WebView>(R.id.linkkitWebView)
                bluetoothWebViewClient.returnPrimaryService(webView, charIds)
            }
        }

        override fun startNotifications(channel: String, serviceId: String, characteristicId: String) {
            bluetoothWebViewClient.setStartNotificationCallbackChannel(channel)
            val chara = characteristics[serviceId]?.first {
                it?.uuid.toString() == characteristicId
            }
            chara?.let {
                bluetoothService?.setCharacteristicNotification(chara, true)
            }
        }

        override fun writeValueWithResponse(channel: String?, serviceId: String, characteristicId: String, message: String) {
            bluetoothWebViewClient.setWriteValueCallbackChannel(channel)
            val chara = characteristics[serviceId]?.first {
                it?.uuid.toString() == characteristicId
            }
            chara?.let {
                bluetoothService?.writeCharacteristic(chara, message)
            }
        }

        private fun handlePermissions(isGranted: Map<String, Boolean>) {
            if (isGranted.filter { !it.value }.isEmpty()) {
                val scanner = BluetoothScanner(this@LinkKit, this)
                val started = scanner.scanLeDevice(filters)
                if (!started) {
                    handleRequestDeviceError()
                } else {
                    runOnUiThread {
                        showBluetoothDevicesDialog()
                    }
                }
            } else {
                handleRequestDeviceError()
            }
        }
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.linkkitWebView)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            returnActivityExited(Activity.RESULT_CANCELED)
            super.onBackPressed()
        }
    }

    override fun redirectSuccess() {
        returnActivityExited(Activity.RESULT_OK)
    }

    private fun returnActivityExited(result: Int) {
        val returnIntent = Intent()
        setResult(result, returnIntent)
        finish()
    }

    companion object {
        const val INTENT_LINK_TOKEN = "LinkToken"

        private const val ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
        private const val ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
        private const val ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        private const val ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
        private const val ACTION_DATA_WRITTEN = "com.example.bluetooth.le.ACTION_DATA_WRITTEN"
    }
}
