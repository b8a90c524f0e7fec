/*
 * Wraps one GATT connection in a bound Service. A client calls initialize to get the default
 * adapter, then connect with a device address, after which GATT events go to
 * bluetoothGattCallback. Service listing, notification setup and writes all act through the single
 * bluetoothGatt field and do nothing useful while it is null. Unbinding closes the connection, so
 * a later client must connect again.
 */
package io.enode.link.scanning

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.util.UUID

/*
 * A service that interacts with the Bluetooth devices via the
 * Bluetooth LE API.
 */
@SuppressLint("MissingPermission")
class BluetoothLeService : Service() {

  /**
   * Set only by connect and cleared only by close; null means no connection was started or it has
   * been released.
   */
  private var bluetoothGatt: BluetoothGatt? = null
  private var bluetoothAdapter: BluetoothAdapter? = null
  private val bluetoothGattCallback = GattCallbackHandler(this)
  private val binder = LocalBinder(this)

  override fun onBind(intent: Intent): IBinder? = binder

  /**
   * Obtains the default Bluetooth adapter.
   *
   * @return True if an adapter was obtained, false otherwise.
   */
  fun initialize(): Boolean {
    // Must run before connect; while the adapter is null, connect only logs and returns false.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    if (bluetoothAdapter == null) {
      Log.e("BluetoothLeService", "Unable to obtain a BluetoothAdapter.")
      return false
    }
    return true
  }

  /**
   * Connect to a GATT server hosted on the device.
   *
   * @param address The address of the device
   * @return True if the connection was initialized, false otherwise.
   */
  fun connect(address: String): Boolean {
    bluetoothAdapter?.let { adapter ->
      try {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which the catch
        // below turns into false.
        val device = adapter.getRemoteDevice(address)
        // With autoConnect false, this makes one direct attempt; returning true means only that
        // the attempt began, and its outcome arrives at bluetoothGattCallback. An earlier
        // connection is closed first, so it does not stay registered.
        close()
        bluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback)
        return true
      } catch (exception: IllegalArgumentException) {
        Log.w(
          "BluetoothLeService",
          "Device not found with provided address.  Unable to connect."
        )
        return false
      }
    } ?: run {
      Log.w("BluetoothLeService", "BluetoothAdapter not initialized")
      return false
    }
  }

  /**
   * To release resources when the client unbinds.
   *
   * @param intent The intent that was used to bind to the service:
   *
   * @return Whether onRebind should be called when clients bind again.
   */
  override fun onUnbind(intent: Intent?): Boolean {
    // Closing here stops the connection from outliving the clients that were bound to it.
    close()
    return super.onUnbind(intent)
  }

  /**
   * Close the Bluetooth GATT connection if it exists.
   */
  private fun close() {
    bluetoothGatt?.let { gatt ->
      gatt.close()
      bluetoothGatt = null
    }
  }

  /**
   * Returns a list of supported GATT services.
   *
   * @return Supported GATT services, or null if there is no GATT connection.
   */
  fun getSupportedGattServices() : List<BluetoothGattService>? = bluetoothGatt?.services

  /**
   * Enables or disables notification on a given characteristic.
   *
   * @param characteristic The characteristic:
   * @param enabled If true, enable notification, otherwise disable it.
   */
  fun setCharacteristicNotification(
    characteristic: BluetoothGattCharacteristic,
    enabled: Boolean
  ) {
    // Enable notifications for the local GATT service
    val localSuccess =
      bluetoothGatt?.setCharacteristicNotification(characteristic, enabled)
    // Enable or disable notifications on the remote device by writing to the
    // appropriate descriptor:
    val remoteSuccess = writeNotificationsToCharacteristic(characteristic, enabled)
    // Success is logged only when both the local registration and the descriptor write return
    // true; a null bluetoothGatt makes localSuccess null, which counts as failure.
    Log.i(
      "Robin",
      "Listening to ${characteristic.uuid} - Success: ${localSuccess == true && remoteSuccess}"
    )
  }

  /**
   * Writes notification descriptor value to enable or disable notifications
   * for a given characteristic.
   *
   * @param characteristic The characteristic:
   * @return True if the descriptor was written successfully, false otherwise.
   */
  private fun writeNotificationsToCharacteristic(
    characteristic: BluetoothGattCharacteristic,
    enabled: Boolean
  ): Boolean {
    // Notification UUID
    val notificationDescriptorId =
      UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    // Get the notification descriptor for the characteristic
    val descriptor = characteristic.getDescriptor(notificationDescriptorId)
      ?: return false
    val properties = characteristic.properties
    val isNotifyEnabled = (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
    val isIndicateEnabled = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
    // Set the descriptor value to enable notifications or indications
    when {
      // Disabling writes the disable value; when both property bits are set, indication wins
      // because its branch comes first; when neither is set, the descriptor keeps its current
      // value but is still written.
      !enabled -> {
        descriptor.value =
          BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
      }

      isIndicateEnabled -> {
        descriptor.value =
          BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
      }

      isNotifyEnabled -> {
        descriptor.value =
          BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      }
    }
    // Returns false without a connection; true only means the write was started, not that the
    // device accepted it.
    return bluetoothGatt?.writeDescriptor(descriptor) ?: false
  }

  /**
   * Writes a message to the given characteristic.
   *
   * @param characteristic The characteristic defining the writable attribute:
   * @param message The message (in hex) to write to the writable attribute:
   */
  fun writeCharacteristic(
    characteristic: BluetoothGattCharacteristic,
    message: String
  ) {
    Log.i("BluetoothLeService", "Writing $message")
    // Each pair of hex digits becomes one byte, so an odd-length message drops its last character;
    // for example "0AFF" gives bytes 10 and -1, because 0xFF becomes -1 as a signed Byte.
    val messageAsBytes = ByteArray(message.length / 2)
    for (i in 0 until message.length / 2) {
      val hexByte = message.substring(i * 2, i * 2 + 2)
      // toInt(16) throws NumberFormatException for any pair that is not hex, and the exception
      // reaches the caller.
      messageAsBytes[i] = hexByte.toInt(16).toByte()
    }
    // Write the characteristic value to the GATT server:
    bluetoothGatt?.let { gatt ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the bytes are passed directly; older versions must first store them in the
        // characteristic's value.
        gatt.writeCharacteristic(
          characteristic,
          messageAsBytes,
          BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        )
      } else {
        @Suppress("DEPRECATION")
        characteristic.value = messageAsBytes
        @Suppress("DEPRECATION")
        gatt.writeCharacteristic(characteristic)
      }
    } ?: run {
      Log.w("BluetoothLeService", "BluetoothGatt not initialized")
    }
  }

}
