/*
 * Drives the AndroidBluetooth JavaScript bridge of a started activity under Robolectric against a
 * shadowed remote device, and checks the exact JavaScript each call sends back to the page. Setup
 * grants permissions, turns Bluetooth and location on, and makes a connection to the fixed address
 * expose one primary service with two notifiable characteristics. Each test calls a bridge method
 * with a channel name and a JSON body, then waits for that channel's AndroidCallbackHandler line,
 * whose expected form resolved() and rejected() spell out. Tests that simulate device answers swap
 * the shadow GATT callback and restore it afterwards.
 */
package io.enode.link

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.location.LocationManager
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import io.enode.link.LinkKitTestSupport.awaitJs
import io.enode.link.LinkKitTestSupport.callBridge
import io.enode.link.LinkKitTestSupport.linkToken
import io.enode.link.LinkKitTestSupport.start
import io.enode.link.LinkKitTestSupport.told
import io.enode.link.ui.BluetoothConstants
import io.enode.link.ui.BluetoothDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothBridgeTest {

    /**
     * The one device the setup makes connectable; connects, lookups, reads and writes all target
     * it, while scan tests also report a second address.
     */
    private val address = "00:11:22:33:44:55"
    private val serviceUuid = "0000180f-0000-1000-8000-00805f9b34fb"
    private val characteristicUuid = "00002a19-0000-1000-8000-00805f9b34fb"
    private val descriptorUuid = "00002901-0000-1000-8000-00805f9b34fb"
    /**
     * A characteristic with both notify and indicate properties, used to check that starting
     * notifications answers its channel once.
     */
    private val notifyAndIndicateUuid = "00002a1a-0000-1000-8000-00805f9b34fb"
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Set before each test; tests change its value and the descriptor's value to control what
     * reads return, and pass it to shadow callbacks.
     */
    private lateinit var characteristic: BluetoothGattCharacteristic
    private lateinit var descriptor: BluetoothGattDescriptor

    /**
     * Runs before every test: all four permissions granted, adapter and location on, since
     * requestDevice rejects when any of these is missing.
     */
    @Before
    fun deviceInRange() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        // Readable, writable and notifiable, carrying the plain descriptor plus a CLIENT_CONFIG
        // descriptor.
        characteristic = BluetoothGattCharacteristic(
            UUID.fromString(characteristicUuid),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            PERMISSION_READ or PERMISSION_WRITE
        )
        descriptor = BluetoothGattDescriptor(UUID.fromString(descriptorUuid), PERMISSION_READ or PERMISSION_WRITE)
        characteristic.addDescriptor(descriptor)
        // startNotifications leaves ENABLE_NOTIFICATION_VALUE as the last written bytes, as
        // notificationsStartStopAndReachThePage asserts; this descriptor gives such a write a
        // target on the characteristic.
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString(CLIENT_CONFIG), PERMISSION_READ or PERMISSION_WRITE))
        // Read-only permission, but it gets its own CLIENT_CONFIG descriptor so notifications can
        // be started and that descriptor written later.
        val both = BluetoothGattCharacteristic(UUID.fromString(notifyAndIndicateUuid),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE, PERMISSION_READ)
        both.addDescriptor(BluetoothGattDescriptor(UUID.fromString(CLIENT_CONFIG), PERMISSION_READ or PERMISSION_WRITE))
        val service = BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        service.addCharacteristic(both)
        // Runs each time a GATT connection to the address is opened: the new shadow GATT gets the
        // service to discover, permission to notify on both characteristics, and the delayed
        // connection answer. A test can replace it before connecting, as
        // aLookupWaitingForDiscoveryRejectsWhenTheConnectionDrops does with an empty one.
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(characteristic)
            shadowOf(gatt).allowCharacteristicNotification(both)
            answerTheConnectionLater(gatt)
        }
    }

    /** The test device answers connect() at once; a real one answers after connectGatt returned. */
    private fun answerTheConnectionLater(gatt: BluetoothGatt) {
        // The bridge's own callback, kept so it can be put back.
        val server = shadowOf(gatt).gattCallback
        // A one-shot wrapper: on the first state change it restores the saved callback and replays
        // the change on the main looper, so the bridge hears of the connection only after
        // connectGatt has returned, and every later callback goes straight to the saved one.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                shadowOf(gatt).setGattCallback(server)
                Handler(Looper.getMainLooper()).post { server.onConnectionStateChange(g, status, newState) }
            }
        })
    }

    /**
     * Sends a bridge call and returns the JavaScript that awaitJs collects for that channel.
     */
    private fun call(activity: LinkKit, method: String, channel: String, body: String?): String {
        callBridge(activity, "AndroidBluetooth", method, channel, body)
        return awaitJs(activity, channel)
    }

    /**
     * Expected JavaScript for a resolve: the JSON becomes a JS string literal with its quotes
     * escaped, so {"hex":"0a"} on channel rc becomes
     * AndroidCallbackHandler("rc","{\"hex\":\"0a\"}");.
     */
    private fun resolved(channel: String, json: String) =
        "AndroidCallbackHandler(\"$channel\",\"${json.replace("\"", "\\\"")}\");"

    /**
     * Expected JavaScript for a reject: null in the result slot and the message unescaped, with a
     * space after each comma, unlike resolved.
     */
    private fun rejected(channel: String, message: String) = "AndroidCallbackHandler(\"$channel\", null, \"$message\");"

    /**
     * The JSON of a resolve that carries no data.
     */
    private val empty = "{}"
    /**
     * Body fragments without braces, each adding one key to the one before (service, then
     * characteristic, then descriptor); tests wrap them in braces and may append keys such as hex.
     */
    private val service = """"address":"$address","serviceUUID":"$serviceUuid""""
    private val chrt = """$service,"characteristicUUID":"$characteristicUuid""""
    private val desc = """$chrt,"descriptorUUID":"$descriptorUuid""""

    /**
     * Starts an activity and connects, asserting the connect resolves; the tests that use it rely
     * on that open connection.
     */
    private fun connected(): LinkKit {
        val activity = start(linkToken()).get()
        assertEquals(resolved("connect", empty), call(activity, "gattConnect", "connect", """{"address":"$address"}"""))
        return activity
    }

    /**
     * The most recent GATT opened for the address, since each connect opens a new one; its shadow
     * shows written bytes, connection and close state.
     */
    private fun gatt(): BluetoothGatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()

    /**
     * The device name is set on the shadow because the picker lists names and magicSelect matches
     * them; the result has no scan record, RSSI -50 and timestamp 0.
     */
    private fun scanResult(deviceAddress: String, name: String): ScanResult {
        val device = adapter.getRemoteDevice(deviceAddress)
        shadowOf(device).setName(name)
        @Suppress("DEPRECATION") return ScanResult(device, null, -50, 0)
    }

    /**
     * Filters on the one service UUID with optionalServices null; extra is spliced in raw after
     * that, so it must start with a comma, as in ,"magicSelect":["Car"].
     */
    private fun requestDevice(activity: LinkKit, channel: String, extra: String = "") = callBridge(
        activity, "AndroidBluetooth", "requestDevice", channel,
        """{"filters":[{"services":["$serviceUuid"]}],"optionalServices":null$extra}"""
    )

    /**
     * Lets queued work run, then moves the clock 11 seconds, which in these tests is past the
     * point where the bridge ends its scan.
     */
    private fun endScan() {
        LinkKitTestSupport.idle()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
    }

    /**
     * The same address reported twice gives one row, so the list holds Car and Charger; clicking
     * row 1 resolves with Charger's address and name. The spinner is checked visible while
     * scanning and must be gone after the scan ends, before the pick.
     */
    @Test
    fun requestDeviceListsEachFoundDeviceOnceAndResolvesThePick() {
        val activity = start(linkToken()).get()
        requestDevice(activity, "rd")
        LinkKitTestSupport.idle()
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        assertEquals(serviceUuid, scan.scanFilters().single().serviceUuid.toString())
        val picker = activity.supportFragmentManager.findFragmentByTag("BluetoothDialog") as BluetoothDialog
        val dialog = picker.dialog as AlertDialog
        assertEquals(activity.getString(R.string.linkkitBluetoothDialogTitle),
            dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<ProgressBar>(R.id.linkkitProgressBar)!!.visibility)
        scan.scanCallback()!!.onScanResult(0, scanResult(address, "Car"))
        scan.scanCallback()!!.onScanResult(0, scanResult(address, "Car"))
        scan.scanCallback()!!.onScanResult(0, scanResult("66:77:88:99:AA:BB", "Charger"))
        LinkKitTestSupport.idle()
        val list = dialog.listView
        assertEquals(listOf("Car", "Charger"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as ScanResult).device.name })
        endScan()
        LinkKitTestSupport.waitUntil { dialog.findViewById<ProgressBar>(R.id.linkkitProgressBar)!!.visibility == View.GONE }
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(resolved("rd", """{"address":"66:77:88:99:AA:BB","name":"Charger"}"""), awaitJs(activity, "rd"))
    }

    /**
     * Pressing the picker's positive button before choosing any device rejects the call with the
     * cancel message.
     */
    @Test
    fun closingThePickerWithoutAPickRejects() {
        val activity = start(linkToken()).get()
        requestDevice(activity, "rd")
        LinkKitTestSupport.idle()
        (activity.supportFragmentManager.findFragmentByTag("BluetoothDialog") as BluetoothDialog).dialog!!
            .let { (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertEquals(rejected("rd", "User cancelled the requestDevice() chooser."), awaitJs(activity, "rd"))
    }

    /**
     * With magicSelect no picker fragment appears; the first result whose name is listed resolves
     * the call, so Car wins after the unlisted Charger. A name that never appears rejects once the
     * clock passes the end of the scan.
     */
    @Test
    fun magicSelectPicksANamedDeviceOrRejectsWhenTheScanEnds() {
        val activity = start(linkToken()).get()
        requestDevice(activity, "magic", ""","magicSelect":["Car"]""")
        LinkKitTestSupport.idle()
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("BluetoothDialog"))
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        scan.scanCallback()!!.onScanResult(0, scanResult("66:77:88:99:AA:BB", "Charger"))
        scan.scanCallback()!!.onScanResult(0, scanResult(address, "Car"))
        assertEquals(resolved("magic", """{"address":"$address","name":"Car"}"""), awaitJs(activity, "magic"))

        requestDevice(activity, "none", ""","magicSelect":["Boat"]""")
        endScan()
        assertEquals(rejected("none", "automatic device selection timed out"), awaitJs(activity, "none"))
    }

    /**
     * Three failures in turn: the BLUETOOTH_SCAN permission denied, then location off, then
     * Bluetooth off with location back on; each rejects with its own error code.
     */
    @Test
    fun requestDeviceRejectsWithoutPermissionsBluetoothOrLocation() {
        val activity = start(linkToken()).get()
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        requestDevice(activity, "denied")
        // The activity's permission request, answered here with PERMISSION_DENIED for every
        // permission it asked for.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(rejected("denied", "error_permissions_denied"), awaitJs(activity, "denied"))

        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        requestDevice(activity, "noLocation")
        assertEquals(rejected("noLocation", "error_location_unavailable"), awaitJs(activity, "noLocation"))

        shadowOf(adapter).setEnabled(false)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        requestDevice(activity, "noBluetooth")
        assertEquals(rejected("noBluetooth", "error_bluetooth_unavailable"), awaitJs(activity, "noBluetooth"))
    }

    /**
     * After a good connect, a malformed address rejects; disconnect resolves and leaves the GATT
     * closed, not only disconnected.
     */
    @Test
    fun gattConnectAndDisconnect() {
        val activity = connected()
        assertTrue(shadowOf(gatt()).isConnected)
        assertEquals(rejected("bad", "Provided device address is invalid"), call(activity, "gattConnect", "bad", """{"address":"not-an-address"}"""))
        assertEquals(resolved("disconnect", empty), call(activity, "gattDisconnect", "disconnect", """{"address":"$address"}"""))
        assertTrue(shadowOf(gatt()).isClosed)
    }

    /**
     * The empty interceptor adds no service and answers the connection at once, so discovery has
     * nothing to find; getPrimaryService is still waiting when the disconnect is reported, and
     * only then rejects.
     */
    @Test
    fun aLookupWaitingForDiscoveryRejectsWhenTheConnectionDrops() {
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { }
        val activity = connected()
        callBridge(activity, "AndroidBluetooth", "getPrimaryService", "s", "{$service}")
        shadowOf(gatt()).notifyDisconnection(address)
        assertEquals(rejected("s", "Service discovery failed"), awaitJs(activity, "s"))
    }

    @Test
    fun servicesCharacteristicsAndDescriptorsResolveOnlyForKnownUuids() {
        val activity = start(linkToken()).get()
        // Before any connect, a lookup rejects at once.
        assertEquals(rejected("early", "Not connected to remote device GATT server"), call(activity, "getPrimaryService", "early", "{$service}"))
        // Not awaited: the getPrimaryService below is sent while the connect may still be pending,
        // so it passes only if the lookup waits for the connection and discovery.
        callBridge(activity, "AndroidBluetooth", "gattConnect", "connect", """{"address":"$address"}""")
        assertEquals(resolved("s", empty), call(activity, "getPrimaryService", "s", "{$service}"))
        assertEquals(resolved("c", empty), call(activity, "getCharacteristic", "c", "{$chrt}"))
        assertEquals(resolved("d", empty), call(activity, "getDescriptor", "d", "{$desc}"))
        // A UUID the device does not offer; each level rejects with its own message while the
        // levels above it stay valid.
        val unknown = "0000ffff-0000-1000-8000-00805f9b34fb"
        assertEquals(rejected("s2", "Invalid Service UUID"), call(activity, "getPrimaryService", "s2", "{${service.replace(serviceUuid, unknown)}}"))
        assertEquals(rejected("c2", "Invalid Characteristic UUID"), call(activity, "getCharacteristic", "c2", "{${chrt.replace(characteristicUuid, unknown)}}"))
        assertEquals(rejected("d2", "Invalid Descriptor UUID"), call(activity, "getDescriptor", "d2", "{${desc.replace(descriptorUuid, unknown)}}"))
    }

    /**
     * Before any value is set both reads resolve with empty hex; after, each byte maps to two
     * lowercase hex digits, 0x0a, 0xff to 0aff and 0x01, 0x7f to 017f.
     */
    @Test
    fun readsResolveTheHexOfTheValue() {
        val activity = connected()
        assertEquals(resolved("none", """{"hex":""}"""), call(activity, "readCharacteristic", "none", "{$chrt}"))
        assertEquals(resolved("noneD", """{"hex":""}"""), call(activity, "readDescriptor", "noneD", "{$desc}"))
        characteristic.value = byteArrayOf(0x0a, 0xff.toByte())
        descriptor.value = byteArrayOf(0x01, 0x7f)
        assertEquals(resolved("rc", """{"hex":"0aff"}"""), call(activity, "readCharacteristic", "rc", "{$chrt}"))
        assertEquals(resolved("rd", """{"hex":"017f"}"""), call(activity, "readDescriptor", "rd", "{$desc}"))
    }

    /**
     * Two writes sent back to back both resolve, and the last bytes written are the second call's,
     * so the writes reached the device in call order; the same holds for descriptor writes.
     */
    @Test
    fun writesReachTheDeviceOneAtATime() {
        val activity = connected()
        callBridge(activity, "AndroidBluetooth", "writeCharacteristic", "w1", """{$chrt,"hex":"0102"}""")
        callBridge(activity, "AndroidBluetooth", "writeCharacteristic", "w2", """{$chrt,"hex":"a0ff"}""")
        assertEquals(resolved("w1", empty), awaitJs(activity, "w1"))
        assertEquals(resolved("w2", empty), awaitJs(activity, "w2"))
        assertArrayEquals(byteArrayOf(0xa0.toByte(), 0xff.toByte()), shadowOf(gatt()).latestWrittenBytes)

        callBridge(activity, "AndroidBluetooth", "writeDescriptor", "d1", """{$desc,"hex":"0a0b"}""")
        callBridge(activity, "AndroidBluetooth", "writeDescriptor", "d2", """{$desc,"hex":"0c0d"}""")
        assertEquals(resolved("d1", empty), awaitJs(activity, "d1"))
        assertEquals(resolved("d2", empty), awaitJs(activity, "d2"))
        assertArrayEquals(byteArrayOf(0x0c, 0x0d), shadowOf(gatt()).latestWrittenBytes)
    }

    @Test
    fun aWriteAnswersWithTheDevicesResult() {
        val activity = connected()
        // Discovery is finished before the swap, because after it the shadow's discovery results
        // would no longer reach the bridge.
        assertEquals(resolved("s", empty), call(activity, "getPrimaryService", "s", "{$service}"))
        val server = shadowOf(gatt()).gattCallback
        // With an empty callback the shadow's own write completion is not delivered, leaving the
        // write open until the test answers it.
        shadowOf(gatt()).setGattCallback(object : BluetoothGattCallback() {})
        callBridge(activity, "AndroidBluetooth", "writeCharacteristic", "fails", """{$chrt,"hex":"01"}""")
        LinkKitTestSupport.waitUntil { shadowOf(gatt()).latestWrittenBytes?.contentEquals(byteArrayOf(1)) == true }
        // GATT_FAILURE, reported by hand once the byte 01 has been written, appears in the message
        // as status 257.
        server.onCharacteristicWrite(gatt(), characteristic, BluetoothGatt.GATT_FAILURE)
        assertEquals(rejected("fails", "Characteristic write failed with status 257"), awaitJs(activity, "fails"))
        // With the real callback back, the next write resolves, showing the failed write did not
        // hold up later ones.
        shadowOf(gatt()).setGattCallback(server)
        assertEquals(resolved("next", empty), call(activity, "writeCharacteristic", "next", """{$chrt,"hex":"02"}"""))
    }

    @Test
    fun notificationsOnANotifyAndIndicateCharacteristicAnswerOnce() {
        val activity = connected()
        val both = """$service,"characteristicUUID":"$notifyAndIndicateUuid""""
        assertEquals(resolved("start", empty), call(activity, "startNotifications", "start", "{$both}"))
        // A later write to the same descriptor queues behind whatever startNotifications queued
        val later = """{$both,"descriptorUUID":"$CLIENT_CONFIG","hex":"0000"}"""
        assertEquals(resolved("later", empty), call(activity, "writeDescriptor", "later", later))
        // told holds every line sent to the page; exactly one may mention the start channel.
        assertEquals(1, told.count { it.contains("(\"start\"") })
    }

    /**
     * After start, the last bytes written are ENABLE_NOTIFICATION_VALUE; a change reported on the
     * shadow callback reaches the page on the changed-action channel with address, UUIDs and the
     * value as hex, 0x42 giving 42. Stop then resolves.
     */
    @Test
    fun notificationsStartStopAndReachThePage() {
        val activity = connected()
        assertEquals(resolved("start", empty), call(activity, "startNotifications", "start", "{$chrt}"))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt()).latestWrittenBytes)
        characteristic.value = byteArrayOf(0x42)
        shadowOf(gatt()).gattCallback.onCharacteristicChanged(gatt(), characteristic, byteArrayOf(0x42))
        assertEquals(
            resolved(BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED,
                """{"address":"$address","serviceUUID":"$serviceUuid","characteristicUUID":"$characteristicUuid","hex":"42"}"""),
            awaitJs(activity, BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED)
        )
        assertEquals(resolved("stop", empty), call(activity, "stopNotifications", "stop", "{$chrt}"))
    }

    /**
     * A null body rejects, naming the method; malformed JSON rejects with a message the test does
     * not pin, and no resolve line for that channel is ever told.
     */
    @Test
    fun callsWithoutABodyOrWithBadJsonReject() {
        val activity = connected()
        assertEquals(rejected("nobody", "readCharacteristic() called without request body"), call(activity, "readCharacteristic", "nobody", null))
        assertTrue(call(activity, "gattConnect", "bad", "{not json").startsWith("AndroidCallbackHandler(\"bad\", null, "))
        assertTrue(told.none { it.contains("\"bad\",\"") })
    }

    companion object {
        private const val CLIENT_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"
    }
}
