/*
 * Main menu screen that shows the app version and sends taps on two menu entries to the battery
 * information or assistance screens. The logo and two texts open a site. Both menu entries go
 * through checkBle, which lets navigation happen only once the view model reports permission
 * granted and Bluetooth enabled. Otherwise it starts the missing step and the user must tap again.
 * BLE setup runs again on every resume, and a successful Bluetooth enable result refreshes the
 * scanner.
 */
package com.lanvirio.bms.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanvirio.bms.R
import com.lanvirio.bms.ui.assistance.AssistanceActivity
import com.lanvirio.bms.ui.base.BaseActivity
import com.lanvirio.bms.ui.batteryinfo.BatteryInfoActivity
import com.lanvirio.bms.utils.Commons
import com.lanvirio.bms.utils.ENABLE_BLUETOOTH_REQUEST_CODE
import com.lanvirio.bms.utils.WEB_URL_LANVIRIO
import com.lanvirio.bms.utils.openBrowserOnClick
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : BaseActivity() {
    val viewModel by viewModel<MainViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so setupBle is called again after each return from another screen
        // or system prompt.
        viewModel.setupBle()
    }

    private fun init() {
        val labelVersion = findViewById<TextView>(R.id.label_version)
        labelVersion.text = String.format(resources.getString(R.string.label_app_version),
            Commons.getCompleteAppVersion(applicationContext)
        )
        findViewById<ConstraintLayout>(R.id.button_battery_management).setOnClickListener {
            if (checkBle()) {
                intentBatteryInfo()
            }
        }
        findViewById<ConstraintLayout>(R.id.button_remote_support).setOnClickListener {
            if (checkBle()) {
                intentAssistance()
            }
        }
        findViewById<ImageView>(R.id.logo).openBrowserOnClick(WEB_URL_LANVIRIO)
        findViewById<TextView>(R.id.text_site).openBrowserOnClick(WEB_URL_LANVIRIO)
        findViewById<TextView>(R.id.text_powered).openBrowserOnClick(WEB_URL_LANVIRIO)
    }

    private fun intentBatteryInfo() {
        startActivity(Intent(this, BatteryInfoActivity::class.java))
    }

    private fun intentAssistance() {
        startActivity(Intent(this, AssistanceActivity::class.java))
    }

    private fun checkBle(): Boolean {
        // Permission is checked before Bluetooth, so a user lacking both is asked only for
        // permission first; both refusal paths return false and drop the tap.
        if (!viewModel.isPermissionGranted()) {
            askPositionPermission()
            return false
        } else if (!viewModel.isBluetoothEnabled()) {
            activateBluetooth()
            return false
        } else {
            return true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for ENABLE_BLUETOOTH_REQUEST_CODE updates the scanner;
        // cancelled requests and other codes are ignored.
        if (requestCode == ENABLE_BLUETOOTH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            viewModel.updateLeScanner()
        }
    }
}
