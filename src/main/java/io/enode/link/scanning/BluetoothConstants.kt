/*
 * Holds integer connection states and the action and extra-key strings that label broadcast
 * Intents about GATT connection, service discovery, incoming data and writes; senders and
 * receivers must use identical strings.
 */
package io.enode.link.scanning

/**
 * Constants for Bluetooth operations, including connection states,
 * action strings, and intent extras.
 */
object BluetoothConstants {
  // Connection statuses
  const val STATE_DISCONNECTED = 0
  const val STATE_CONNECTED = 2

  // Intent Actions
  const val ACTION_GATT_CONNECTED =
    "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
  const val ACTION_GATT_DISCONNECTED =
    "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
  const val ACTION_GATT_SERVICES_DISCOVERED =
    "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
  const val ACTION_DATA_AVAILABLE =
    "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
  const val ACTION_DATA_WRITTEN =
    "com.example.bluetooth.le.ACTION_DATA_WRITTEN"

  // Intent Extras
  const val INTENT_DATA = "data"
  const val INTENT_SUCCESS = "success"
}
