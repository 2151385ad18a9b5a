/*
 * Runs the remote support flow on one screen whose fragment container holds either FragmentConnect
 * or FragmentAssistance, as chosen by the view model's current fragment LiveData. Tapping connect
 * opens ScanDevicesActivity, and the MAC it returns starts a connection through
 * AssistanceViewModel. The connection state LiveData then drives the screen: CONNECTED moves to
 * the assistance fragment only when the view model's assistance flag is set, while failure,
 * disconnection or loss returns to the connect fragment with a snackbar.
 */
package com.lanvirio.bms.ui.assistance

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.lanvirio.bms.R
import com.lanvirio.bms.ui.assistance.fragment.FragmentAssistance
import com.lanvirio.bms.ui.assistance.fragment.FragmentConnect
import com.lanvirio.bms.ui.base.BaseActivity
import com.lanvirio.bms.ui.base.BleConnectionUi
import com.lanvirio.bms.ui.scan.ScanDevicesActivity
import com.lanvirio.bms.utils.EXTRA_DEVICE_MAC
import com.lanvirio.bms.utils.SCAN_DEVICES_REQUEST_CODE

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Connects a battery for remote support: FragmentConnect picks and connects the device, then the
 * assistance screen shows it with the session code. Leaving disconnects.
 */
class AssistanceActivity : BaseActivity(),
    FragmentConnect.FragmentConnectListener,
    FragmentAssistance.FragmentAssistanceListener {

    val viewModel by viewModel<AssistanceViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assistance)
        // Registers the view model's callback with the shared BleManager and starts its state
        // observation; without it connectionState stays NONE and none of the branches below run.
        viewModel.setupBle()

        // Each emission replaces the container with a new fragment instance; LiveData also replays
        // the current value to a new observer, so a recreated activity gets its fragment back.
        viewModel.observeCurrentFragment().observe(this) { selected ->
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container,
                if (selected == SelectedFragment.ASSISTANCE) FragmentAssistance() else FragmentConnect()
            ).commit()
        }
        viewModel.observeConnectionState().observe(this) { state ->
            when (state) {
                BleConnectionUi.State.CONNECTED -> {
                    // The loading view was shown in onActivityResult; the connect button comes
                    // back whichever way the attempt ends.
                    fragmentConnect()?.showConnectViewAndHideLoadingView()
                    // With the flag false the screen stays on the connect fragment even though the
                    // device is connected.
                    if (viewModel.isAssistanceSelected()) viewModel.goToFragment(SelectedFragment.ASSISTANCE)
                }
                BleConnectionUi.State.CONNECTION_FAILED, BleConnectionUi.State.DISCONNECTED, BleConnectionUi.State.CONNECTION_LOST -> {
                    fragmentConnect()?.showConnectViewAndHideLoadingView()
                    // Only CONNECTION_LOST gets its own message; a failed attempt and a plain
                    // disconnection share the failure message.
                    showSnackbarMessage(if (state == BleConnectionUi.State.CONNECTION_LOST) R.string.message_connection_lost else R.string.message_connection_failed)
                    viewModel.goToFragment(SelectedFragment.CONNECT)
                }
                else -> {}
            }
        }
    }

    /**
     * The connect fragment while it is shown with its view, else null.
     */
    private fun fragmentConnect(): FragmentConnect? =
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as? FragmentConnect)?.takeIf { it.view != null }

    override fun onFragmentConnectButtonConnectDeviceClicked() {
        startActivityForResult(Intent(this, ScanDevicesActivity::class.java), SCAN_DEVICES_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val mac = data?.getStringExtra(EXTRA_DEVICE_MAC)
        // A cancelled scan, another request code or a result without a MAC does nothing, leaving
        // the connect view as it was.
        if (requestCode == SCAN_DEVICES_REQUEST_CODE && resultCode == Activity.RESULT_OK && mac != null) {
            fragmentConnect()?.showLoadingViewAndHideConnectView()
            viewModel.connectToDevice(mac)
        }
    }

    override fun onFragmentConnectReady() {}
    override fun onFragmentConnectDestroy() {}
    override fun onFragmentAssistanceReady() {}
    override fun onFragmentAssistanceDestroy() {}

    override fun onDestroy() {
        // onDestroy also runs on configuration changes such as rotation, so the device is
        // disconnected then too.
        viewModel.disconnectFromDevice()
        super.onDestroy()
    }
}
