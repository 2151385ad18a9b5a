/*
 * Drives the battery information screen as a chain of pickers. onCreate opens ScanDevicesActivity;
 * its MAC is kept, and CodesActivity is opened with the device name; the chosen codes index is
 * then given to BatteryInfoViewModel before connecting. Once connected a status request is sent,
 * and each download or transport change result redraws whichever tab fragment is in the container.
 * Tab buttons set the view model's current tab, the container is replaced on each emission, and
 * each new fragment reports when it is ready so it is filled at once.
 */
package com.lanvirio.bms.ui.batteryinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanvirio.bms.R
import com.lanvirio.bms.data.viewmodel.Status
import com.lanvirio.bms.ui.base.BaseActivity
import com.lanvirio.bms.ui.base.BleConnectionUi
import com.lanvirio.bms.ui.batteryinfo.fragment.FragmentDebugFlags
import com.lanvirio.bms.ui.batteryinfo.fragment.FragmentGeneral
import com.lanvirio.bms.ui.batteryinfo.fragment.FragmentInfo
import com.lanvirio.bms.ui.batteryinfo.fragment.FragmentStatus
import com.lanvirio.bms.ui.batteryinfo.fragment.FragmentVoltages
import com.lanvirio.bms.ui.codes.CodesActivity
import com.lanvirio.bms.ui.scan.ScanDevicesActivity
import com.lanvirio.bms.utils.EXTRA_CODES_INDEX
import com.lanvirio.bms.utils.EXTRA_DEVICE_MAC
import com.lanvirio.bms.utils.EXTRA_DEVICE_NAME
import com.lanvirio.bms.utils.SCAN_DEVICES_REQUEST_CODE
import com.lanvirio.bms.utils.SELECT_CODE_REQUEST_CODE
import com.lanvirio.bms.widgets.Dialogs

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Picks a device, then its codes, connects and shows the BMS's measurements in five tabs. Leaving
 * disconnects.
 */
class BatteryInfoActivity : BaseActivity(),
    FragmentGeneral.FragmentGeneralListener,
    FragmentStatus.FragmentStatusListener,
    FragmentVoltages.FragmentVoltagesListener,
    FragmentInfo.FragmentInfoListener,
    FragmentDebugFlags.FragmentDebugFlagListener {

    val viewModel by viewModel<BatteryInfoViewModel>()

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mainView: View
    private var deviceMac: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery_info)
        mainView = findViewById(R.id.fragment_container)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        uiUtils.setSwipeRefreshLayoutColor(swipeRefreshLayout)
        // The spinner is turned off by the download result observer, on success or on error.
        swipeRefreshLayout.setOnRefreshListener { viewModel.sendRequestStato() }

        mapOf(
            R.id.button_tab_general to SelectedFragment.GENERAL,
            R.id.button_tab_status to SelectedFragment.STATUS,
            R.id.button_tab_voltages to SelectedFragment.VOLTAGES,
            R.id.button_tab_info to SelectedFragment.INFO,
            R.id.button_tab_debug_flags to SelectedFragment.DEBUG_FLAGS
        ).forEach { (id, tab) -> findViewById<Button>(id).setOnClickListener { viewModel.goToFragment(tab) } }

        viewModel.setupBms()
        observeViewModel()

        // Nothing can be shown until a device and codes are picked, so the first picker opens
        // straight away.
        startActivityForResult(Intent(this, ScanDevicesActivity::class.java), SCAN_DEVICES_REQUEST_CODE)
    }

    private fun observeViewModel() {
        viewModel.observeCurrentFragment().observe(this) { tab ->
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, when (tab) {
                SelectedFragment.STATUS -> FragmentStatus()
                SelectedFragment.VOLTAGES -> FragmentVoltages()
                SelectedFragment.INFO -> FragmentInfo()
                SelectedFragment.DEBUG_FLAGS -> FragmentDebugFlags()
                else -> FragmentGeneral()
            }).commit()
        }
        viewModel.observeConnectionState().observe(this) { state ->
            when (state) {
                BleConnectionUi.State.CONNECTING -> showLoading()
                BleConnectionUi.State.CONNECTED -> {
                    hideLoading()
                    // The spinner is set by hand because this request does not come from a pull;
                    // the download observer clears it.
                    swipeRefreshLayout.isRefreshing = true
                    viewModel.sendRequestStato()
                }
                BleConnectionUi.State.CONNECTION_FAILED -> {
                    hideLoading()
                    showSnackbarMessage(R.string.message_connection_failed)
                }
                BleConnectionUi.State.CONNECTION_LOST, BleConnectionUi.State.DISCONNECTED -> {
                    hideLoading()
                    showSnackbarMessage(R.string.message_connection_lost)
                }
                else -> {}
            }
            // Runs for every state, so the shown tab redraws on each connection change and not
            // only when new data arrives.
            updateCurrentFragment()
        }
        viewModel.observeBmsDownloadData().observe(this) { result ->
            swipeRefreshLayout.isRefreshing = false
            // Any status other than SUCCESS or ERROR only stops the spinner.
            if (result.status == Status.SUCCESS) {
                uiUtils.showMainViewAndHideInfoView(this, mainView)
                updateCurrentFragment()
            } else if (result.status == Status.ERROR) {
                // Pull to refresh stays on, so the user can ask again.
                uiUtils.hideMainViewAndShowInfoView(this, mainView,
                    resources.getString(R.string.message_no_communication), swipeRefreshLayout, true)
            }
        }
        // On success the tab is redrawn to show the new values; an error only shows a snackbar.
        viewModel.observeBmsChangeTransport().observe(this) { result ->
            if (result.status == Status.SUCCESS) updateCurrentFragment()
            else if (result.status == Status.ERROR) showSnackbarMessage(R.string.message_change_transport_error)
        }
    }

    private fun updateCurrentFragment() {
        // Only the fragment currently in the container is updated; with no fragment there, nothing
        // happens.
        when (val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)) {
            is FragmentGeneral -> fragment.updateViewGeneral()
            is FragmentStatus -> fragment.updateViewStatus()
            is FragmentVoltages -> fragment.updateViewVoltages()
            is FragmentInfo -> fragment.updateViewInfo()
            is FragmentDebugFlags -> fragment.updateViewFlags()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Backing out of either picker leaves the screen, since there is nothing to show.
        if (resultCode != Activity.RESULT_OK || data == null) {
            // A cancel carrying any other request code only returns.
            if (requestCode == SCAN_DEVICES_REQUEST_CODE || requestCode == SELECT_CODE_REQUEST_CODE) finish()
            return
        }
        if (requestCode == SCAN_DEVICES_REQUEST_CODE) {
            // The MAC is kept until the codes are chosen, since the connection starts only then.
            deviceMac = data.getStringExtra(EXTRA_DEVICE_MAC)
            startActivityForResult(Intent(this, CodesActivity::class.java)
                .putExtra(EXTRA_DEVICE_NAME, data.getStringExtra(EXTRA_DEVICE_NAME)), SELECT_CODE_REQUEST_CODE)
        } else if (requestCode == SELECT_CODE_REQUEST_CODE) {
            // -1 is passed on when the extra is missing.
            viewModel.setBmsCodes(data.getIntExtra(EXTRA_CODES_INDEX, -1))
            // Connects only if the scan result stored a MAC; otherwise the codes are set but no
            // connection starts.
            deviceMac?.let { viewModel.connectToDevice(it) }
        }
    }

    override fun onFragmentGeneralChangeTransportClicked() {
        // The check belongs to the view model; when it refuses, the tap is ignored without a
        // message.
        if (!viewModel.canChangeTransport()) return
        // changeTransport is handed to the dialog as its action, and its result arrives through
        // observeBmsChangeTransport.
        Dialogs.showDialogChangeTransport(this, resources.getString(R.string.message_change_transport)) {
            viewModel.changeTransport()
        }
    }

    /**
     * Each new tab fills itself as soon as its view is ready, so switching tabs shows the latest
     * data without waiting for a download.
     */
    override fun onFragmentGeneralReady() = updateCurrentFragment()
    override fun onFragmentStatusReady() = updateCurrentFragment()
    override fun onFragmentVoltagesReady() = updateCurrentFragment()
    override fun onFragmentInfoReady() = updateCurrentFragment()
    override fun onFragmentDebugFlagsReady() = updateCurrentFragment()
    override fun onFragmentGeneralDestroy() {}
    override fun onFragmentStatusDestroy() {}
    override fun onFragmentVoltagesDestroy() {}
    override fun onFragmentInfoDestroy() {}
    override fun onFragmentDebugFlagsDestroy() {}

    override fun onDestroy() {
        // Disconnects before the stored BMS data is cleared; this also runs when the activity is
        // recreated.
        viewModel.disconnectFromDevice()
        viewModel.clearBms()
        super.onDestroy()
    }
}
