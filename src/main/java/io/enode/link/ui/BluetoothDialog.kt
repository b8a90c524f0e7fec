package io.enode.link.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import io.enode.link.R
import io.enode.link.model.BluetoothDevice
import io.enode.link.picker.BluetoothDeviceAdapter

class BluetoothDialog : DialogFragment() {

    interface BluetoothDialogListener {
        fun onItemSelected(item: BluetoothDevice?)
    }

    private lateinit var listener: BluetoothDialogListener
    private lateinit var adapter: BluetoothDeviceAdapter


    companion object {
        private const val intentTitle = "title"

        /**
         * Helper for creating a new Bluetooth picker dialog.
         */
        fun newInstance(title: String): BluetoothDialog {
            val frag = BluetoothDialog()
            val args = Bundle()
            args.putString("title", title)
            frag.arguments = args
            return frag
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing title argument falls back to an empty title rather than failing.
        val title = arguments?.getString(intentTitle) ?: ""

        // Relies on onAttach having set listener; the adapter passes selections straight to the
        // host activity.
        adapter = BluetoothDeviceAdapter(
            requireActivity(),
            android.R.layout.simple_list_item_1,
            listener::onItemSelected
        )

        return AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setAdapter(adapter, null)
            .setView(R.layout.view_linkkit_spinner)
            .setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }
            .create()
    }

    /**
     * The host context must implement BluetoothDialogListener, otherwise attaching fails with a
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as BluetoothDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement DialogListener")
        }
    }

    /**
     * Only valid after onCreateDialog has built the adapter; an earlier call throws because
     * adapter is lateinit.
     */
    fun updateItems(devices: MutableSet<BluetoothDevice>) {
        adapter.updateData(devices)
    }

    /**
     * Does nothing if the dialog or the progress bar view is not present yet.
     */
    fun showProgressBar() {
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
