/*
 * Mediates between one AppCompatActivity and its views: the main link kit WebView, an
 * external-content WebView that slides in over it, and the toolbar. Bluetooth permission requests
 * from any caller go into one queue, and a single system dialog answers all of them at once.
 * External URLs open in the overlay with JavaScript off, and closing the overlay clears that
 * WebView. URLs on the link kit domain can have their host swapped for urlHostOverride, and the
 * hardware checks throw exceptions carrying RequestDeviceError failure reasons.
 */
package io.enode.link.util

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.transition.Slide
import androidx.transition.TransitionManager

import io.enode.link.R
import io.enode.link.ble.BluetoothService
import io.enode.link.ui.ExternalWebViewClient
import io.enode.link.ui.LinkKitWebViewClient
import io.enode.link.ui.OAuthWebViewClient
import io.enode.link.ui.RequestDeviceError

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * This is a kind of mediator between the Activity and different instances of Views.
 */
internal class KitContext(val activity: AppCompatActivity) {
    /**
     * Holds one caller's callback; every job queued while a dialog is open gets the same granted
     * or denied result.
     */
    @Keep
    private data class PermissionQueueJob(val callback: (Boolean) -> Unit)

    companion object {
        // Host pattern written in JavaScript regex literal form
        private const val URL_HOST_REGEX = "/([a-z0-9]*)(\\.kit\\.vendor\\.example)/gm"
        private const val LOG_PREFIX = "[KitContext]"
    }

    // Stores BT permissions requests when there are competing requests
    private val permissionQueue: Queue<PermissionQueueJob> = ConcurrentLinkedQueue()

    // Sentinel to prevent permissionsResultLauncher.launch() being called while a request
    // is already running
    private var permissionCheckInProgress = false

    /**
     * Set only by setExternalWebViewEnabled, so it shows the last requested state, even while the
     * slide transition is still running.
     */
    var isDisplayingExternalContent = false
        private set

    // Initialized later by the caller
    var bluetoothService: BluetoothService? = null
    /**
     * Both clients are built eagerly with this context, so they exist before any view is looked
     * up.
     */
    val linkKitWebViewClient = LinkKitWebViewClient(this)
    val oauthWebViewClient = OAuthWebViewClient(this)
    /**
     * Created on first use, which is the first loadExternalUrl call.
     */
    private val externalWebViewClient by lazy { ExternalWebViewClient(this) }

    /**
     * These lookups run on first access, so they must not be read before the activity's content
     * view holding these ids has been set.
     */
    val rootLayout by lazy { activity.findViewById<ConstraintLayout>(R.id.rootLayout) }
    val linkKitWebView by lazy { activity.findViewById<WebView>(R.id.linkkitWebView) }
    val externalWebView by lazy { activity.findViewById<WebView>(R.id.externalWebView) }
    private val externalContentLayout by lazy { activity.findViewById<ConstraintLayout>(R.id.externalContentLayout) }
    val toolbarTextView by lazy { activity.findViewById<TextView>(R.id.linkkitToolbarTitle) }
    private val toolbarCloseBtn by lazy { activity.findViewById<ImageView>(R.id.linkkitClose) }
    /**
     * A null or blank value turns host rewriting off in shouldOverrideUrlHost.
     */
    var urlHostOverride: String? = null

    /**
     * Registering in a property initializer means KitContext has to be constructed before the
     * activity reaches STARTED, as the Activity Result API requires.
     */
    private val permissionsResultLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            // Handle Permission granted/rejected
            val deniedPermissions = permissions.filter { entry ->
                if (!entry.value) {
                    EnodeLog.e("$LOG_PREFIX Required permission was not granted: '${entry.key}'")
                }
                // The filter keeps only denied entries and logs each one as it goes.
                !entry.value
            }

            // A single denial makes the result false for every waiter, for example BLUETOOTH_SCAN
            // denied with the rest granted.
            val allBluetoothPermissionsGranted = deniedPermissions.isEmpty()

            // Uses the same lock as requestPermissions, so no job can be queued between the
            // callbacks running and the queue being cleared.
            synchronized(this) {
                // Issue callback to all items in queue as permission has been handled
                permissionQueue.forEach { item ->
                    item.callback(allBluetoothPermissionsGranted)
                }

                // Clear current queue
                permissionQueue.clear()
                // Resetting the flag lets the next requestPermissions call launch a fresh dialog.
                permissionCheckInProgress = false
            }
        }

    fun setExternalWebViewEnabled(enable: Boolean, onCloseBtnClick: ((View) -> Unit)? = null) {
        // The 250 ms delay matches the slide duration, so the page is wiped only after it has slid
        // out of view.
        if (!enable) {
            // Clear WebView after the slide transition has finished
            Handler(Looper.getMainLooper()).postDelayed({
                externalWebView.stopLoading()
                externalWebView.clearCache(true)
                externalWebView.clearHistory()
                externalWebView.clearFormData()
                // Loading the blank page leaves nothing stale to flash the next time the overlay
                // is shown.
                externalWebView.loadUrl(ExternalWebViewClient.BLANK_PAGE_URL)
            }, 250)
        }

        val layoutVisibility = if (enable) View.VISIBLE else View.GONE
        // When disabling, the close listener is removed whatever argument was passed.
        val closeClick = if (enable) onCloseBtnClick else null
        val transition = Slide(Gravity.BOTTOM).apply {
            duration = 250
            addTarget(externalContentLayout)
        }

        // The transition must begin before visibility changes so that the change animates. If it
        // fails, for example because the parent is not a ViewGroup, the visibility still changes,
        // just without animation.
        runCatching {
            // Failures while starting the transition are ignored
            (externalContentLayout.parent as ViewGroup).apply {
                TransitionManager.beginDelayedTransition(this, transition)
            }
        }

        externalContentLayout.visibility = layoutVisibility
        // Wraps the Kotlin function as an OnClickListener, and a null listener clears the click
        // handling.
        toolbarCloseBtn.setOnClickListener(closeClick?.let { callback -> View.OnClickListener { callback(it) } })
        isDisplayingExternalContent = enable
    }

    fun loadExternalUrl(url: String) {
        // WebView calls are posted to the UI thread, so this can be called from any thread.
        activity.runOnUiThread {
            externalWebView.webViewClient = externalWebViewClient
            externalWebView.settings.javaScriptEnabled = false
            externalWebView.loadUrl(url)
            // The close button hides the overlay, which also schedules the WebView clearing.
            setExternalWebViewEnabled(true) { setExternalWebViewEnabled(enable = false) }
        }
    }

    fun getSanitizedUrl(originalUrl: String): String = try {
        if (shouldOverrideUrlHost(originalUrl)) {
            // Replace hardcoded URL host with override value
            val urlHost = Uri.parse(originalUrl).host ?: ""
            val replacementHost = urlHostOverride ?: ""
            originalUrl.replaceFirst(urlHost, replacementHost)
        } else {
            originalUrl
        }
    } catch (e: Exception) {
        originalUrl
    }

    /**
     * Returns true only when the override is non-blank, the host is non-blank and the host
     * contains a match for the pattern. The match is not anchored, so
     * "a.kit.vendor.example.other.com" also counts. Exceptions yield false.
     */
    fun shouldOverrideUrlHost(url: String): Boolean = try {
        val hostOverride = urlHostOverride?.takeUnless { it.isBlank() }
        if (hostOverride == null) {
            false
        } else {
            // Only override the URL if its host belongs to the link kit domain
            val host = Uri.parse(url).host
            val hostMatch = Regex("([a-z0-9]*)(\\.kit\\.vendor\\.example)").containsMatchIn(host ?: "")
            Log.e("", "Host: $host - hostOverride == $hostOverride - match == $hostMatch")
            !host.isNullOrBlank() && hostOverride.isNotBlank() && hostMatch
        }
    } catch (e: Exception) {
        false
    }

    fun requestPermissions(callback: (Boolean) -> Unit) {
        var permissionsNeeded = arrayOf(
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        )
        // On API 31 and above, BLUETOOTH_SCAN and BLUETOOTH_CONNECT replace the legacy BLUETOOTH
        // permission, and location is requested in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsNeeded = arrayOf(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        // Sync into queue to prevent multiple requests to launch permission queue
        synchronized(this) {
            // Add callback job into queue
            permissionQueue.add(PermissionQueueJob(callback))

            // Only the first caller while no dialog is open launches one, and later callers just
            // wait in the queue for its result.
            if (!permissionCheckInProgress) {
                permissionCheckInProgress = true
                permissionsResultLauncher.launch(permissionsNeeded)
            }
        }
    }

    /**
     * Location is checked before Bluetooth, so when both are off only LOCATION_UNAVAILABLE is
     * thrown. Either the GPS or the network provider counts as enabled, and a missing system
     * service counts as disabled.
     */
    fun checkBLEHardwareState() {
        val locationManager =
            activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val isLocationEnabled = locationManager?.let {
            it.isProviderEnabled(LocationManager.GPS_PROVIDER) || it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } ?: false

        EnodeLog.i("${LOG_PREFIX} Location services enabled: ${isLocationEnabled}")

        if (!isLocationEnabled) {
            throw Exception(RequestDeviceError.LOCATION_UNAVAILABLE.failureReason)
        }

        val bluetoothManager = ContextCompat.getSystemService(activity, BluetoothManager::class.java)
        val isBluetoothEnabled = bluetoothManager?.adapter?.isEnabled ?: false

        EnodeLog.i("$LOG_PREFIX Bluetooth enabled: $isBluetoothEnabled")

        if (!isBluetoothEnabled) {
            throw Exception(RequestDeviceError.BLUETOOTH_UNAVAILABLE.failureReason)
        }
    }

    /**
     * Throws until a caller has assigned bluetoothService.
     */
    @Throws(Exception::class)
    fun getBLEService(): BluetoothService {
        return bluetoothService ?: throw Exception("Bluetooth Service not initialized")
    }
}
