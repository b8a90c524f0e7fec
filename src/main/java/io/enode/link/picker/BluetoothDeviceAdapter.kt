/*
 * Shows BluetoothDevice items in rows inflated from layoutResource, putting each name in the row's
 * android.R.id.text1 view and sending taps to onItemSelected; updateData replaces the whole list
 * at once.
 */
package io.enode.link.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes
import io.enode.link.model.BluetoothDevice

class BluetoothDeviceAdapter(
  context: Context,
  @LayoutRes private val layoutResource: Int,
  private val onItemSelected: (BluetoothDevice) -> Unit
) : ArrayAdapter<BluetoothDevice>(
  context,
  layoutResource,
  ArrayList<BluetoothDevice>()
) {

  override fun getView(
    position: Int,
    convertView: View?,
    parent: ViewGroup
  ): View {
    // Recycled rows are reused, so the click listener below is set again on every bind to point at
    // the device now at this position.
    val view = convertView
      ?: LayoutInflater.from(context).inflate(layoutResource, parent, false)
    val device = getItem(position)
    val deviceName = view.findViewById<TextView>(android.R.id.text1)
    deviceName.text = device?.name ?: "Unknown Device"
    deviceName.setOnClickListener {
      device?.let(onItemSelected)
    }
    return view
  }

  fun updateData(newDevices: Set<BluetoothDevice>) {
    clear()
    addAll(newDevices)
    notifyDataSetChanged()
  }

}
