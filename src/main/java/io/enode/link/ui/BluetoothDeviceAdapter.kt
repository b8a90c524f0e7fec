/*
 * An ArrayAdapter that shows BLE scan results as list rows, each labelled with the scanned
 * device's name.
 */
package io.enode.link.ui

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes
import io.enode.link.R

class BluetoothDeviceAdapter(
  context: Context,
  @LayoutRes private val layoutResource: Int
) : ArrayAdapter<ScanResult>(context, layoutResource, mutableListOf()) {

  /**
   * Reading device.name can need a runtime Bluetooth permission, so the caller must hold it before
   * the list is drawn.
   */
  @SuppressLint("MissingPermission")
  override fun getView(
    position: Int,
    convertView: View?,
    parent: ViewGroup
  ): View {
    // Reuses a recycled row when one is given and inflates a new one only when needed.
    val view: View = convertView ?: LayoutInflater.from(context).inflate(layoutResource, parent, false)

    view.findViewById<TextView>(R.id.device_name).apply {
      // A missing item or a null device name shows the fallback label.
      text = getItem(position)?.device?.name ?: "Unknown Device"
    }

    return view
  }

  fun updateData(newDevices: MutableSet<ScanResult>) {
    // Adds the results after the rows already held, without clearing them first.
    addAll(newDevices)
    notifyDataSetChanged()
  }
}
