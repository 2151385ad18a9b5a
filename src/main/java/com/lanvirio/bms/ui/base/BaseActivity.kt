/*
 * Base for activities that gives subclasses snackbar, loading overlay, keyboard, location
 * permission, Bluetooth enable and location settings helpers. onCreate fills the activity,
 * context, UiUtils and LoadMe fields, so subclasses must call super.onCreate before using any
 * helper that touches them. The snackbar and loading helpers do nothing once the activity is
 * finishing.
 */
package com.lanvirio.bms.ui.base

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.lanvirio.bms.R
import com.lanvirio.bms.utils.ENABLE_BLUETOOTH_REQUEST_CODE
import com.lanvirio.bms.utils.PermissionUtils
import com.lanvirio.bms.utils.UiUtils
import com.lanvirio.bms.widgets.LoadMe

abstract class BaseActivity : AppCompatActivity() {
    private lateinit var loadMe: LoadMe
    lateinit var activity: Activity
    lateinit var context: Context
    lateinit var uiUtils: UiUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        context = this
        uiUtils = UiUtils()
        loadMe = LoadMe.make(context)
    }

    /**
     * Resolves the resource text and hands it to the String overload.
     */
    fun showSnackbarMessage(@StringRes messageResId: Int) {
        if (isFinishing) {
            return
        }
        val message = resources.getString(messageResId)
        showSnackbarMessage(message)
    }

    fun showSnackbarMessage(message: String) {
        if (isFinishing) {
            return
        }
        // Anchors the snackbar to the window's content root, so it works whatever layout the
        // subclass sets.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    fun showLoading() {
        if (isFinishing) {
            return
        }
        loadMe.show()
    }

    fun hideLoading() {
        if (isFinishing) {
            return
        }
        loadMe.hide()
    }

    fun hideKeyboard(targetEditText: EditText) {
        targetEditText.clearFocus()
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(targetEditText.windowToken, 0)
    }

    /**
     * When nothing has focus, a new throwaway View supplies the window token instead of a null
     * view.
     */
    open fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocusedView = activity.currentFocus
        imm.hideSoftInputFromWindow((currentFocusedView ?: View(activity)).windowToken, 0)
    }

    /**
     * The callback is empty, so nothing runs here when the user answers.
     */
    fun askPositionPermission() {
        val rational: String = resources.getString(R.string.message_rationale_bluetooth_permission)
        PermissionUtils.requestPermission(
            this, rational,
            Manifest.permission.ACCESS_FINE_LOCATION,
            PermissionUtils.REQUEST_CODE_PERMISSION_FINE_LOCATION
        ) { }
    }

    fun activateBluetooth() {
        // The user's answer comes back through onActivityResult with ENABLE_BLUETOOTH_REQUEST_CODE.
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BLUETOOTH_REQUEST_CODE)
    }

    /**
     * Checks only the GPS provider; network-based location being on still returns false.
     */
    fun isGpsEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Started without a result, so callers learn the new setting only by calling isGpsEnabled
     * again.
     */
    fun turnOnLocationServices() {
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
