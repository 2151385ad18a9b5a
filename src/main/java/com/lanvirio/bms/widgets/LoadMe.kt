package com.lanvirio.bms.widgets

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import com.lanvirio.bms.R
import com.lanvirio.bms.utils.UiUtils

/**
 * isShowing means show() was called and hide() not yet. The overlay itself only becomes visible
 * after the delay in show().
 */
class LoadMe(
    val context: Context,
    private val layoutBackground: LinearLayout,
    private var isShowing: Boolean = false
) {

    /**
     * Bound to the main looper, so the delayed runnable always runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // context must be an Activity, or the cast below throws. The overlay is added as the last
        // child of the decor view, so it draws above the existing content and, being clickable,
        // swallows touches.
        fun make(context: Context): LoadMe{
            val uiUtils = UiUtils()

            // *** Create background layout to cover the screen ***
            val layoutBackground = LinearLayout(context)
            layoutBackground.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Alpha 200 of 255 is about 78% opaque black.
            layoutBackground.setBackgroundColor(
                Color.argb(
                    200,
                    0,
                    0,
                    0
                )
            )   // ARGB (Transparency - R - G - B)
            layoutBackground.visibility = View.GONE
            layoutBackground.gravity = Gravity.CENTER
            layoutBackground.orientation = LinearLayout.HORIZONTAL

            // *** To avoid click threw the layout ***
            layoutBackground.isClickable = true

            val progressBar = ProgressBar(context)
            progressBar.isIndeterminate = true
            progressBar.alpha = 0.7f

            // *** Load a drawable ***
            progressBar.indeterminateDrawable = ContextCompat.getDrawable(context, R.drawable.ic_loading_indeterminate)

            // *** Set some margins ***
            progressBar.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            // 300 px margins on the left and right side
            (progressBar.layoutParams as LinearLayout.LayoutParams).setMargins(300, 0, 300, 0)

            // *** Add view ***
            layoutBackground.addView(progressBar)

            // *** Get main layout ***
            val mainLayout = (context as Activity).window.decorView.rootView

            // *** Add Layout in the main layout ***
            (mainLayout as ViewGroup).addView(layoutBackground,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )

            return LoadMe(context, layoutBackground)
        }
    }

    // *** Show/Hide ***
    fun show() { // *** Visible with background transaction ***
        // *** Activated when show() but not hide() has called (aka isShowing = false, but it will be true) ***
        if (!isShowing) {
            // Set before the delay so that a hide() within the next 750 ms stops the pending
            // display; the runnable re-checks the flag.
            isShowing = true
            // *** Delay before showing the loading circle ***
            handler.postDelayed(
                {
                    // *** Check if hide() has not called ***
                    if (isShowing) {
                        // Fades from transparent to the same 200-alpha black set in make(), over
                        // 300 ms.
                        layoutBackground.visibility = View.VISIBLE
                        // *** Create animation ***
                        val colorAnim = ObjectAnimator.ofObject(
                            layoutBackground, "backgroundColor", ArgbEvaluator(),
                            Color.TRANSPARENT, Color.argb(200, 0, 0, 0)
                        )
                        colorAnim.duration = 300
                        colorAnim.start()
                    }
                },
                750L
            )
        }
    }

    fun hide() { // *** Hide with background transaction ***
        // *** Activated when hide() but not show() has called (aka isShowing = true) ***
        if (isShowing) {
            // Visibility changes at once, and a still-pending show runnable is dropped.
            handler.removeCallbacksAndMessages(null)
            layoutBackground.visibility = View.GONE

            // *** Create animation ***
            val colorAnim = ObjectAnimator.ofObject(
                layoutBackground, "backgroundColor", ArgbEvaluator(),
                Color.argb(200, 0, 0, 0), Color.TRANSPARENT
            )
            colorAnim.duration = 300
            colorAnim.start()
            isShowing = false
        }
    }
}
