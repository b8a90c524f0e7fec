package io.enode.link.bridge.ble

import android.bluetooth.le.ScanResult

/**
 * Used as a callback for the scanner dialog. This callback accepts the device when the user
 * selects one from a list. It rejects when no device was selected.
 */
internal class BluetoothInterfaceScannerCallbackDialogClosure(
    private val callback: BluetoothInterface.ScannerCallback,
    private val bluetoothInterface: BluetoothInterface
) : (ScanResult?) -> Unit {

    override fun invoke(result: ScanResult?) {
        if (result != null) callback.onDeviceSelected(result)
        else bluetoothInterface.reject(callback.returnChannel, Exception("User cancelled the requestDevice() chooser."))
    }
}
