/*
 * Lists stored DeviceCodes in a RecyclerView, with callbacks for tapping a row and for pressing
 * its delete button, plus an ItemTouchHelper callback for swiping rows left. When a row is bound,
 * its position and element go into click lambdas that forward to the optional listeners held by
 * the adapter. The swipe callback moves only each row's foreground view, so the layers behind it
 * show through. It reports the swiped adapter position and leaves removal to the caller. The
 * public lateinit list must be assigned before the RecyclerView first asks for the item count.
 */
package com.lanvirio.bms.ui.adapters

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.lanvirio.bms.R
import com.lanvirio.bms.data.model.DeviceCodes

class CodesAdapter(
    private val context: Context
): RecyclerView.Adapter<CodesAdapter.Holder>() {

    /**
     * List of elements inside the adapter
     */
    lateinit var list: MutableList<DeviceCodes>

    /**
     * Listener to intercept the onItemClick event
     */
    private var listenerItemClick: ((Int, DeviceCodes) -> Unit)? = null

    /**
     * Listener to intercept the onDeleteClick event
     */
    private var listenerOnDeleteClick: ((Int) -> Unit)? = null

    /**
     * Sets the onItemClickListener
     */
    fun setItemClickListener(listener: ((Int, DeviceCodes) -> Unit)?) {
        listenerItemClick = listener
    }

    /**
     * Sets the onDeleteClickListener
     */
    fun setDeleteClickListener(listener: ((Int) -> Unit)?) {
        listenerOnDeleteClick = listener
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): Holder = Holder (
        itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_codes, parent, false),
        context = context
    )

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The listener values are read at bind time, so a listener set after rows are bound
        // reaches those rows only once they are bound again.
        holder.bind(position, list[position], listenerItemClick, listenerOnDeleteClick)
    }


    class Holder(
        itemView: View,
        val context: Context
    ): RecyclerView.ViewHolder(itemView) {

        fun bind(
            index: Int,
            element: DeviceCodes,
            listenerItemClick: ((Int, DeviceCodes) -> Unit)?,
            listenerOnDeleteClick: ((Int) -> Unit)?
        ) {
            // Device name
            itemView.findViewById<TextView>(R.id.text_device_name).text =  element.name
            // On item click listener
            itemView.findViewById<ConstraintLayout>(R.id.itemContainer).setOnClickListener {
                // The index is captured when the row is bound. It matches the list only until
                // items shift, and rebinding the rows refreshes it.
                listenerItemClick?.invoke(index, element)
            }
            // On item delete click listener
            itemView.findViewById<ImageView>(R.id.button_delete).setOnClickListener{
                listenerOnDeleteClick?.invoke(index)
            }
        }


    }


    /**
     * A drag flag of 0 and a swipe flag of LEFT allow only leftward swipes, so no drag gesture
     * reaches onMove.
     */
    class SwipeToDeleteCallback(
        private val adapter: CodesAdapter,
        private val onSwipeListener: ((Int) -> Unit)
    ): ItemTouchHelper.SimpleCallback(
        0,
        ItemTouchHelper.LEFT
    ) {


        /**
         * Casts to Holder, so this callback only works with CodesAdapter rows, and their layout
         * must contain view_foreground.
         */
        private fun getForegroundView(viewHolder: RecyclerView.ViewHolder): View {
            return (viewHolder as Holder).itemView.findViewById(R.id.view_foreground)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            return true
        }

        override fun onSwiped(
            viewHolder: RecyclerView.ViewHolder,
            direction: Int
        ) {
            // absoluteAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row has already
            // left the adapter. The listener receives that value unchanged.
            onSwipeListener.invoke(
                viewHolder.absoluteAdapterPosition
            )
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            viewHolder?.let {
                val foregroundView = getForegroundView(it)
                // Handing only the foreground view to the default UI util makes the swipe act on
                // that view instead of the whole row. A null holder, which arrives when the swipe
                // ends, is skipped.
                getDefaultUIUtil().onSelected(foregroundView)
            }
        }

        override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            viewHolder?.let {
                val foregroundView = getForegroundView(it)
                // The draw-over pass is redirected to the same foreground view, and null holders
                // are skipped here too.
                getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive)
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            val foregroundView = getForegroundView(viewHolder)
            // Resets the foreground view when the interaction ends, so a recycled row does not
            // appear still shifted.
            getDefaultUIUtil().clearView(foregroundView)
        }

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            val foregroundView = getForegroundView(viewHolder)
            // Translates the foreground by dX while the swipe is in progress, which reveals the
            // row's background underneath.
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive)
        }






    }

}
