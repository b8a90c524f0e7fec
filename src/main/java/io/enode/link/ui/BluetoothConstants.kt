/*
 * Defines the intent action names for Bluetooth-unavailable and GATT connect, service-discovery,
 * disconnect and characteristic-change events, plus the intent data keys for details sent with
 * them.
 */
package io.enode.link.ui

object BluetoothConstants {

  internal const val ACTION_BLUETOOTH_UNAVAILABLE = "io.enode.linkkit.intent.BLUETOOTH_UNAVAILABLE"

  internal const val ACTION_GATT_DEVICE_CONNECTED =
      "io.enode.linkkit.intent.gatt-device-connected"
  internal const val ACTION_GATT_SERVICES_DISCOVERED =
      "io.enode.linkkit.intent.ACTION_GATT_SERVICES_DISCOVERED"
  internal const val ACTION_GATT_DEVICE_DISCONNECTED =
      "io.enode.linkkit.intent.gatt-device-disconnected"
  internal const val ACTION_GATT_CHARACTERISTIC_CHANGED =
      "io.enode.linkkit.intent.gatt-characteristic-changed"

  /**
   * Keys for data attached to those intents; the sender and the receiver must both use these
   * constants so the values can be read back.
   */
  internal const val INTENT_DATA_DEVICE_ADDRESS =
      "io.enode.linkkit.intent.data.device-address"
  internal const val INTENT_DATA_SERVICE_UUID =
      "io.enode.linkkit.intent-data.service-uuid"
  internal const val INTENT_DATA_CHARACTERISTIC_UUID =
      "io.enode.linkkit.intent.data.characteristic-uuid"
  internal const val INTENT_DATA_CHARACTERISTIC_VALUE =
      "io.enode.linkkit.intent.data.characteristic-value"
}
