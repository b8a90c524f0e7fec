/*
 * Shows a list picker of Bluetooth scan results with a progress spinner and a close button, and
 * reports the chosen result, or null, to the callback given to newInstance. Results can arrive
 * before the dialog exists; they are buffered and loaded into the adapter once onCreateDialog
 * builds it.
 */
package io.enode.link.ui

import android.app.Dialog
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import io.enode.link.R

class BluetoothDialog : DialogFragment() {

    private var callback: ((ScanResult?) -> Unit)? = null
    private lateinit var adapter: BluetoothDeviceAdapter
    // Devices found before the dialog was created
    private val pendingItems = mutableSetOf<ScanResult>()


    companion object {
        private const val intentTitle = "title"

        /**
         * Helper for creating a new Bluetooth picker dialog. The callback receives the picked
         * device, or null when the dialog is closed without a pick.
         */
        fun newInstance(title: String, callback: (ScanResult?) -> Unit): BluetoothDialog {
            val frag = BluetoothDialog()
            val args = Bundle()
            args.putString(intentTitle, title)
            frag.arguments = args
            frag.callback = callback
            return frag
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments?.getString(intentTitle) ?: ""

        adapter = BluetoothDeviceAdapter(requireActivity(), R.layout.item_linkkit_device)
        // Loads whatever updateItems buffered before the adapter existed.
        adapter.updateData(pendingItems)

        // Tapping a row dismisses the dialog, so deliver runs first with the pick and then again
        // from onDismiss with null. Because the callback is cleared after the first call, the
        // second call does nothing.
        return AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setAdapter(adapter) { _, which -> deliver(adapter.getItem(which)) }
            .setView(R.layout.view_linkkit_spinner)
            .setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        deliver(null)
    }

    // The callback hears once: the pick, or null when closed without one
    private fun deliver(result: ScanResult?) {
        callback?.invoke(result)
        callback = null
    }

    fun updateItems(newItems: Set<ScanResult>) {
        // Before onCreateDialog runs, each set is merged into the buffer, so repeated calls add
        // up. After that, a mutable copy goes straight to the adapter.
        if (::adapter.isInitialized) adapter.updateData(newItems.toMutableSet())
        else pendingItems.addAll(newItems)
    }

    fun showProgressBar() {
        // Looks the bar up in the spinner layout of the current dialog; if no dialog has been
        // created, nothing happens.
        val progressBar = dialog?.findViewById<ProgressBar>(R.id.linkkitProgressBar)
        progressBar?.apply {
            visibility = View.VISIBLE
        }
    }

    fun hideProgressBar() {
        val progressBar = dialog?.findViewById<ProgressBar>(R.id.linkkitProgressBar)
        progressBar?.apply {
            visibility = View.GONE
        }
    }
}
