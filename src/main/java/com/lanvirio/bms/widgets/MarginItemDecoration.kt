package com.lanvirio.bms.widgets

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/* Custom ItemDecoration to insert margins between items of the RecyclerView */
class MarginItemDecoration(private val marginVertical: Int, private val marginHorizontal: Int, private val orientation: Orientation) :
        RecyclerView.ItemDecoration() {

    enum class Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * VERTICAL example with marginVertical 8: the first item gets top 8 and every item gets bottom
     * 8, giving 8 px at both ends and between items. HORIZONTAL does the same along the x axis.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        when (orientation) {
            // getChildAdapterPosition returns NO_POSITION (-1) for a view being removed, so such a
            // view never gets the leading margin.
            Orientation.VERTICAL -> {
                // Top margin only for the first item, bottom margin for every item

                // *** Top margin if it is the first item ***
                if (parent.getChildAdapterPosition(view) == 0) {    // 0 -> first item
                    outRect.top = marginVertical
                }

                outRect.bottom = marginVertical

                // *** Compute left and right margins ***
                outRect.left = marginHorizontal
                outRect.right = marginHorizontal
            }
            Orientation.HORIZONTAL -> {
                // Left margin only for the first item, right margin for every item

                if (parent.getChildAdapterPosition(view) == 0) {    // 0 -> first item
                    outRect.left = marginHorizontal
                }

                // *** Compute top and bottom margins ***
                outRect.top = marginVertical
                outRect.bottom = marginVertical

                outRect.right = marginHorizontal
            }
        }
    }
}
