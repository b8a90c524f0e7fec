package io.enode.link.scanning

import android.os.Binder

/**
 * Local binder to provide access to the Bluetooth LE service.
 * This way we can call methods in the Bluetooth LE service directly from activities
 */
class LocalBinder(val service: BluetoothLeService) : Binder()
