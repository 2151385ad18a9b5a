/*
 * Binds a list of BMS elements into item_generic rows, with a label in the start text and the
 * element's value in the end text. setList copies the given list and must be called before the
 * adapter is attached, as the lateinit list is otherwise unset.
 */
package com.lanvirio.bms.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvirio.bms.R
import eu.talvazo.blelibrary.bms.BmsElement

class GenericAdapter(private val context: Context) : RecyclerView.Adapter<GenericAdapter.Holder>() {

    private lateinit var list: MutableList<BmsElement>
    fun setList(list : List<BmsElement>) {
        this.list = list.toMutableList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_generic, parent, false)
        return Holder(view, context)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(list[position])
    }

    class Holder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {

        fun bind(element: BmsElement) {
            // An empty stringResource means the element carries only a numeric resourceId, which
            // ElementIdMapper turns into a localized label; any non-empty text is shown as it is.
            itemView.findViewById<TextView>(R.id.text_start).text =
                if (element.stringResource == "")
                    itemView.getResources().getString(ElementIdMapper.getStringResId(element.resourceId))
                else element.stringResource
            itemView.findViewById<TextView>(R.id.text_end).text = element.value
        }

    }
}
