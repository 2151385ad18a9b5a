/*
 * Base fragment that builds UiUtils and a LoadMe overlay once its activity is created and offers
 * snackbar, loading and keyboard helpers. The snackbar and loading helpers return without effect
 * while the fragment is not added.
 */
package com.lanvirio.bms.ui.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.lanvirio.bms.utils.UiUtils
import com.lanvirio.bms.widgets.LoadMe

open class BaseFragment
    : Fragment() {
    private lateinit var loadMe: LoadMe

    lateinit var uiUtils: UiUtils

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        uiUtils = UiUtils()
        // With no context, this returns early and loadMe stays unset, so the overlay helpers rely
        // on this having run with a context.
        val ctx = context ?: return
        loadMe = LoadMe.make(ctx)
    }

    // Checked first because reading resources needs an attached fragment.
    fun showSnakbar(messageId: Int) {
        if (!isAdded) {
            return
        }
        val message = resources.getString(messageId)
        showSnakbar(message)
    }

    fun showSnakbar(message: String) {
        // A local copy makes the null check and the later use see the same activity.
        val activity = activity
        if (!isAdded || activity == null) {
            return
        }
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    fun showOverlayLoading() {
        if (!isAdded) {
            return
        }
        loadMe.show()
    }

    fun hideOverlayLoading() {
        if (!isAdded) {
            return
        }
        loadMe.hide()
    }

    open fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocusedView = activity.currentFocus
        imm.hideSoftInputFromWindow((currentFocusedView ?: View(activity)).windowToken, 0)
    }
}
