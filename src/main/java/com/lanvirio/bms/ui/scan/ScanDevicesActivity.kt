/*
 * Runs a timed BLE scan and lists what it finds. ScanDevicesViewModel publishes the found devices
 * and the scan state as LiveData; the list is redrawn on every emission, and the state drives the
 * progress indicator and RSSI locking. When a scan ends with no devices, the list gives way to an
 * info message, which startScan hides again before each new scan. Tapping a row finishes with the
 * device's address and name, using an empty name when the device has none.
 */
package com.lanvirio.bms.ui.scan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvirio.bms.R
import com.lanvirio.bms.ui.adapters.DevicesAdapter
import com.lanvirio.bms.ui.base.BaseActivity
import com.lanvirio.bms.utils.EXTRA_DEVICE_MAC
import com.lanvirio.bms.utils.EXTRA_DEVICE_NAME
import com.lanvirio.bms.utils.SCAN_TIMER
import com.lanvirio.bms.widgets.Dialogs
import com.lanvirio.bms.widgets.MarginItemDecoration

import eu.talvazo.blelibrary.BleManager

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Scans for the BMS devices and returns the tapped one as EXTRA_DEVICE_MAC and EXTRA_DEVICE_NAME.
 */
class ScanDevicesActivity : BaseActivity() {
    val viewModel by viewModel<ScanDevicesViewModel>()

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DevicesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_devices)

        adapter = DevicesAdapter(this) { device ->
            setResult(Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_DEVICE_MAC, device.address)
                .putExtra(EXTRA_DEVICE_NAME, device.name ?: ""))
            finish()
        }
        // The adapter gets an empty list so it has one before the first emission.
        adapter.setList(listOf())
        recyclerView = findViewById(R.id.recycler_devices)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // 8 dp margins, converted to pixels for the screen density, space the rows.
        recyclerView.addItemDecoration(MarginItemDecoration(uiUtils.dpToPx(8, resources), uiUtils.dpToPx(8, resources), MarginItemDecoration.Orientation.VERTICAL))
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.button_rescan).setOnClickListener { startScan() }

        viewModel.observeDevices().observe(this) { list ->
            adapter.setList(list)
            adapter.notifyDataSetChanged()
        }
        viewModel.observeScanState().observe(this) { state ->
            if (state == BleManager.BleDiscoveryState.SCAN_START) {
                // While scanning, the rows show live RSSI.
                adapter.unlockRssi()
                uiUtils.showProgress(this)
            } else {
                // The last RSSI of each row stays shown once the scan is over.
                adapter.lockRssi()
                // Redrawn so the rows show the locked RSSI.
                adapter.notifyDataSetChanged()
                uiUtils.hideProgress(this)
                // Reads the current value of the devices LiveData; null, before any emission,
                // counts as no devices.
                if (viewModel.observeDevices().value.isNullOrEmpty()) {
                    uiUtils.hideMainViewAndShowInfoView(this, recyclerView, resources.getString(R.string.message_no_devices_found))
                }
            }
        }

        startScan()
    }

    private fun startScan() {
        // Without location the system reports no devices, so the user is asked to turn it on.
        if (!isGpsEnabled()) {
            // The scan still starts right after the dialog is shown, without waiting for the
            // user's answer.
            Dialogs.showDialogEnableGps(this, resources.getString(R.string.message_enable_gps)) {
                turnOnLocationServices()
            }
        }
        uiUtils.showMainViewAndHideInfoView(this, recyclerView)
        // SCAN_TIMER bounds the scan; its end reaches the observer above as any state other than
        // SCAN_START.
        viewModel.startScan(SCAN_TIMER)
    }
}
