/*
 * Shows Bluetooth scan results in a RecyclerView, one item_device row per ScanDevice with its
 * name, address and signal strength, and reports taps back through the click callback. setList
 * copies the caller's list and must run before RecyclerView asks for the item count, because the
 * lateinit list has no value until then. The RSSI lock flag is read each time a row is bound, so
 * toggling it only changes rows bound afterwards.
 */
package com.lanvirio.bms.ui.adapters

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanvirio.bms.R
import com.lanvirio.bms.data.model.ScanDevice

class DevicesAdapter(private val context: Context, private val listenerItemClick: ((BluetoothDevice) -> Unit)) : RecyclerView.Adapter<DevicesAdapter.Holder>() {

    private lateinit var list: MutableList<ScanDevice>
    /**
     * When true, bind shows the last RSSI value even for devices that have not been seen recently.
     */
    private var lockRssi = false
    fun setList(list : List<ScanDevice>) {
        this.list = list.toMutableList()
    }
    fun lockRssi() {
        this.lockRssi = true;
    }
    fun unlockRssi() {
        this.lockRssi = false;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return Holder(view, context)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(list[position], lockRssi, listenerItemClick)
    }

    class Holder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {

        fun bind(element: ScanDevice, lockRssi: Boolean, listenerItemClick: ((BluetoothDevice) -> Unit)) {
            val currentTime = System.currentTimeMillis();
            // A null or empty device name shows as "-".
            itemView.findViewById<TextView>(R.id.text_device_name).text = if ((element.device.name?: "") != "") element.device.name else "-"
            itemView.findViewById<TextView>(R.id.text_mac).text = element.device.address
            // RSSI is blanked when the device was last seen more than 10000 ms ago, unless locked;
            // e.g. a device seen 12 s ago shows an empty field, while one seen 9 s ago with rssi
            // -70 shows "-70 dB".
            if (currentTime - element.lastTimeSeen > 10000 && !lockRssi) {
                itemView.findViewById<TextView>(R.id.text_rssi).text = ""
            } else {
                itemView.findViewById<TextView>(R.id.text_rssi).text = "${element.rssi} dB"
            }
            // The listener is set again on every bind, so a recycled row reports the device it
            // currently shows.
            itemView.findViewById<ConstraintLayout>(R.id.itemContainer).setOnClickListener {
                listenerItemClick(element.device)
            }
        }
    }
}
