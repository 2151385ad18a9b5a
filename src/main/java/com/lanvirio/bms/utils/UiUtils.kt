/*
 * Toggles shared placeholder views on a screen: the main content against an info container with a
 * message, and a loading container, each found by fixed ids under either an Activity or a root
 * View. Each public overload pair forwards to one private method that takes both as nullable. That
 * method uses the Activity when one is given, otherwise the root, and silently skips any view the
 * lookup does not find. It also converts dp to pixels and sets status bar translucency, status bar
 * color and the refresh spinner color.
 */
package com.lanvirio.bms.utils

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanvirio.bms.R

/**
 * Holds no state, so one instance can serve any number of screens and calls.
 */
class UiUtils {

    // *** Show/Hide view with parent view as parameter ***
    fun hideMainViewAndShowInfoView(activity: Activity, mainView: View, message: String,
                                    swipeRefreshLayout: SwipeRefreshLayout? = null, enableRefresh: Boolean = false) {
        hideMainViewAndShowInfoView(activity, null, mainView, message, swipeRefreshLayout, enableRefresh)
    }
    fun hideMainViewAndShowInfoView(root: View, mainView: View, message: String,
                                    swipeRefreshLayout: SwipeRefreshLayout? = null, enableRefresh: Boolean = false) {
        hideMainViewAndShowInfoView(null, root, mainView, message, swipeRefreshLayout, enableRefresh)
    }
    /**
     * The Activity wins over root when both are set; the public overloads always pass exactly one
     * of them.
     */
    private fun hideMainViewAndShowInfoView(activity: Activity?, root: View?, mainView: View, message: String, swipeRefreshLayout: SwipeRefreshLayout?,
                                            enableRefresh: Boolean) {
        // The main view is hidden even if no info container is found, so a layout without
        // containerInfo and infoText ends up showing neither.
        mainView.visibility = View.GONE
        // With the default enableRefresh false the pull gesture is blocked while the message
        // shows; passing true lets the user pull to retry.
        swipeRefreshLayout?.setEnabled(enableRefresh)

        var containerInfo: LinearLayout? = null
        var textViewInfo: TextView? = null
        if (activity != null) {
            containerInfo = activity.findViewById(R.id.containerInfo);
            textViewInfo = activity.findViewById(R.id.infoText);
        } else if (root != null) {
            containerInfo = root.findViewById(R.id.containerInfo);
            textViewInfo = root.findViewById(R.id.infoText);
        }
        // Both views must resolve; if only one of them exists, nothing is shown.
        if (containerInfo != null && textViewInfo != null) {
            showInfoView(containerInfo, textViewInfo, message)
        }
    }

    fun showMainViewAndHideInfoView(activity: Activity, mainView: View) {
        showMainViewAndHideInfoView(activity, null, mainView)
    }
    fun showMainViewAndHideInfoView(root: View, mainView: View) {
        showMainViewAndHideInfoView(null, root, mainView);
    }
    private fun showMainViewAndHideInfoView(activity: Activity?, root: View?, mainView: View) {
        var containerInfo: LinearLayout? = null

        if (activity != null) {
            containerInfo = activity.findViewById(R.id.containerInfo);
        } else if (root != null) {
            containerInfo = root.findViewById(R.id.containerInfo);
        }

        if (containerInfo != null) {
            hideInfoView(containerInfo)
        }
        // The main view becomes visible whether or not the info container was found, and a swipe
        // layout disabled by the hide call is not re-enabled here.
        mainView.visibility = View.VISIBLE
    }

    private fun showInfoView(containerInfo: LinearLayout, textViewInfo: TextView, message: String) {
        containerInfo.visibility = View.VISIBLE
        textViewInfo.text = message
    }

    private fun hideInfoView(containerInfo: LinearLayout) {
        containerInfo.visibility = View.GONE
    }


    // *** Show/Hide progress with parent view as parameter ***
    fun showProgress(activity: Activity) {
        showProgress(activity, null)
    }
    fun showProgress(root: View) {
        showProgress(null, root)
    }
    private fun showProgress(activity: Activity?, root: View?) {
        var containerLoading: LinearLayout? = null
        if (activity != null) {
            containerLoading = activity.findViewById(R.id.containerLoading);
        } else if (root != null) {
            containerLoading = root.findViewById(R.id.containerLoading);
        }
        if (containerLoading != null) {
            containerLoading.visibility = View.VISIBLE
        }
    }
    fun hideProgress(activity: Activity) {
        hideProgress(activity, null)
    }
    fun hideProgress(root: View) {
        hideProgress(null, root)
    }
    private fun hideProgress(activity: Activity?, root: View?) {
        var containerLoading: LinearLayout? = null
        if (activity != null) {
            containerLoading = activity.findViewById(R.id.containerLoading);
        } else if (root != null) {
            containerLoading = root.findViewById(R.id.containerLoading);
        }
        // Only a VISIBLE container is changed; an INVISIBLE one keeps that state.
        if (containerLoading != null && containerLoading.visibility == View.VISIBLE) {
            containerLoading.visibility = View.GONE
        }
    }

    /**
     * Multiplies dp by the display density and rounds to the nearest pixel, e.g. 10 dp at density
     * 1.5 gives 15.0, returned as 15, and 7 dp at 2.625 gives 18.375, returned as 18.
     */
    fun dpToPx(dp: Int, resources: Resources): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
                resources.displayMetrics))
    }

    fun setStatusBarTranslucent(makeTranslucent: Boolean, window: Window) {
        // Below API 21 the call leaves the window unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (makeTranslucent) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }
    fun setStatusBarColor(window: Window, @ColorInt color: Int){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window only paints the status bar with statusBarColor when this flag is set, so
            // it is added before the color.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }

    fun setSwipeRefreshLayoutColor(swipeRefreshLayout: SwipeRefreshLayout) {
        // A single resource gives the refresh spinner one fixed color.
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
    }
}
