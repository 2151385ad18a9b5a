/*
 * Shows BMS alarms in a RecyclerView, one row per alarm, with a localized label and an icon
 * colored by the alarm's state. setList must run before the RecyclerView queries the adapter,
 * because the lateinit list throws if it is read first. setList copies the input but sends no
 * change notification, so the caller must trigger a refresh after setting a new list.
 */
package com.lanvirio.bms.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvirio.bms.R

import eu.talvazo.blelibrary.bms.BmsAlarm

class AlarmAdapter(
    private val context: Context
): RecyclerView.Adapter<AlarmAdapter.Holder>() {

    /**
     * List of elements inside the adapter
     */
    private lateinit var list: MutableList<BmsAlarm>

    /**
     * Sets the list of elements
     */
    fun setList(list: List<BmsAlarm>) = run { this.list = list.toMutableList() }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): Holder = Holder (
        itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_alarm, parent, false),
        context = context
    )

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(list[position])
    }


    class Holder(
        itemView: View,
        val context: Context
    ): RecyclerView.ViewHolder(itemView) {

        /**
         * The label is a string resource whose ID ElementIdMapper returns for the alarm's
         * resourceId.
         */
        fun bind(element: BmsAlarm) {
            // Name
            itemView.findViewById<TextView>(R.id.text_alarm).text = itemView.resources.getString(
                ElementIdMapper.getStringResId(element.resourceId)
            )
            // State
            itemView.findViewById<ImageView>(R.id.img_alarm).setImageDrawable(when(element.value) {
                // Value 0 shows green, 1 red and 2 yellow. Any other value falls back to green,
                // the same icon as 0.
                0 -> ContextCompat.getDrawable(itemView.context, R.drawable.ic_alarm_green)
                1 -> ContextCompat.getDrawable(itemView.context, R.drawable.ic_alarm_red)
                2 -> ContextCompat.getDrawable(itemView.context, R.drawable.ic_alarm_yellow)
                else -> ContextCompat.getDrawable(itemView.context, R.drawable.ic_alarm_green)
            })

        }


    }

}
