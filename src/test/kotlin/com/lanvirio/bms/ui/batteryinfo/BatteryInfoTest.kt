/*
 * Drives BatteryInfoActivity end to end against the simulated BMS under Robolectric. Each test
 * opens the screen through openWithCodes, which answers the scan and codes screens that the
 * activity starts for a result, and then waits for the texts the download fills in. shown, openTab
 * and row read texts out of the general view and the tab lists, so the assertions compare what a
 * user would read. The expected values follow from the simulated BMS's state.
 */
package com.lanvirio.bms.ui.batteryinfo

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanvirio.bms.AppTest
import com.lanvirio.bms.R
import com.lanvirio.bms.data.DataManager
import com.lanvirio.bms.data.model.DeviceCodes
import com.lanvirio.bms.ui.codes.CodesActivity
import com.lanvirio.bms.ui.scan.ScanDevicesActivity
import com.lanvirio.bms.utils.EXTRA_CODES_INDEX
import com.lanvirio.bms.utils.EXTRA_DEVICE_MAC
import com.lanvirio.bms.utils.EXTRA_DEVICE_NAME

import eu.talvazo.blelibrary.BleManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

class BatteryInfoTest : AppTest() {

    /**
     * openWithCodes builds this anew, and activity reads it, so neither may be used before that
     * call.
     */
    private lateinit var controller: ActivityController<BatteryInfoActivity>
    private val activity get() = controller.get()

    /**
     * Opens the screen the way the user goes: the scan picks the simulated BMS, then its saved
     * codes are picked, and the screen connects and downloads.
     */
    private fun openWithCodes(code1: Int = bms.stationLv1, code2: Int = bms.stationLv2) {
        // Two entries are saved so that picking index 1 below must select the BMS's own codes and
        // not the first stored one; the BMS ignores the other entry's codes.
        koin<DataManager>().setDevicesCodes(listOf(DeviceCodes("other", 1, 1), DeviceCodes(bms.name, code1, code2)))
        // setup runs the lifecycle to resumed, and by then the activity has already asked for a
        // scan, which is read next.
        controller = Robolectric.buildActivity(BatteryInfoActivity::class.java).setup()

        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanDevicesActivity::class.java.name, scan.intent.component!!.className)
        // Returns the MAC and name as the scan screen would; the activity then starts the codes
        // screen for that device name.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_DEVICE_MAC, bms.mac).putExtra(EXTRA_DEVICE_NAME, bms.name))

        val codes = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CodesActivity::class.java.name, codes.intent.component!!.className)
        assertEquals(bms.name, codes.intent.getStringExtra(EXTRA_DEVICE_NAME))
        // Index 1 points at the second saved entry, after which the screen connects and downloads.
        shadowOf(activity).receiveResult(codes.intent, Activity.RESULT_OK, Intent().putExtra(EXTRA_CODES_INDEX, 1))
    }

    /**
     * Collects the texts inside fragment_container, where the general values appear.
     */
    private fun shown() = texts(activity.findViewById(R.id.fragment_container))

    private fun openTab(tab: Int): List<View> {
        activity.findViewById<View>(tab).performClick()
        // Rows are returned only once the tab's list has items; the elvis handles a list or
        // adapter that is not there yet and reads as (count ?: 0) > 0.
        waitUntil { activity.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0 > 0 }
        return rows(activity.findViewById(R.id.recyclerView))
    }

    /**
     * single fails when no row or more than one row holds the label, so labels must stay unique
     * within a tab.
     */
    private fun row(rows: List<View>, label: String) = rows.single { texts(it).contains(label) }

    @Test
    fun theScreenConnectsWithThePickedCodesAndShowsTheBmsInGeneral() {
        openWithCodes()
        waitUntil { "Charge: 79 %" in shown() }

        // The single request is the status request: length 7, command 1, station codes 199 and 42
        // as big-endian pairs (0, 199 and 0, 42), and a last byte of 0.
        assertEquals(listOf(7, 1, 0, 199, 0, 42, 0), bms.requests.single().map { it.toInt() and 0xFF })
        // 13 cells of 3300 + 5·i mV sum to 43290 mV, shown as 43.290 V; -1973 centiampere is shown
        // as -19.73 A.
        assertTrue("Total voltage: 43.290 V" in shown())
        assertTrue("Current: -19.73 A" in shown())
        assertTrue("Battery temperature: 21 °C" in shown())
        assertTrue("Charger: On" in shown())
        assertTrue("Status: System on" in shown())

        // pull to refresh asks again
        bms.chargePercent = 80
        // Calls the listener held in the layout's private mListener field, as the end of a pull
        // gesture would, without simulating the drag.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.findViewById(R.id.swipe_refresh), "mListener").onRefresh()
        waitUntil { "Charge: 80 %" in shown() }
        // Two requests: the first download and the refresh.
        assertEquals(2, bms.requests.size)
    }

    @Test
    fun statusShowsAnAlarmInRedAndAWarningInYellow() {
        // The simulated BMS keeps alarms in bits 0..7 and their warnings in bits 8..15, so bit 0
        // is an alarm and bit 9 is the warning of alarm 1.
        bms.alarmBits = (1 shl 0) or (1 shl 9)
        openWithCodes()
        waitUntil { "Charge: 79 %" in shown() }

        val rows = openTab(R.id.button_tab_status)
        fun light(label: String) = shadowOf(row(rows, label).findViewById<ImageView>(R.id.img_alarm).drawable).createdFromResId
        // Bit 0 lights two rows red, General alarm and Max discharge current, bit 9 lights Battery
        // high temperature yellow, and a row left untouched stays green.
        assertEquals(R.drawable.ic_alarm_red, light("General alarm"))
        assertEquals(R.drawable.ic_alarm_red, light("Max discharge current"))
        assertEquals(R.drawable.ic_alarm_yellow, light("Battery high temperature"))
        assertEquals(R.drawable.ic_alarm_green, light("Max charging voltage"))
    }

    @Test
    fun voltagesInfoAndFlagsShowTheBmsValues() {
        openWithCodes()
        waitUntil { "Charge: 79 %" in shown() }

        val voltages = openTab(R.id.button_tab_voltages)
        // Highest and lowest cell are 3300 + 5·12 = 3360 mV and 3300 mV. Vbat13 is the last of the
        // 13 cells, and Vbat14, which the BMS does not send, shows '-'.
        assertEquals(listOf("Highest cell", "3.360 V"), texts(voltages[0]))
        assertEquals(listOf("Lowest cell", "3.300 V"), texts(voltages[1]))
        assertEquals(listOf("Vbat13", "3.360 V"), texts(voltages[15]))
        assertEquals(listOf("Vbat14", "-"), texts(voltages[16]))

        val info = openTab(R.id.button_tab_info)
        // 1.23 comes from softwareHundredths 123. The clock goes through packed words that store
        // seconds halved, so an even second such as 20 reads back intact.
        assertEquals(listOf("Software version", "1.23"), texts(row(info, "Software version")))
        assertEquals(listOf("Date and time", "17/12/2026 10:30:20"), texts(row(info, "Date and time")))
        assertEquals(listOf("Charging cycles", "57"), texts(row(info, "Charging cycles")))

        val flags = openTab(R.id.button_tab_debug_flags)
        assertEquals(listOf("Flags BMS", "0x0001"), texts(row(flags, "Flags BMS")))
    }

    @Test
    fun changingTransportFlipsTheShownState() {
        openWithCodes()
        waitUntil { "Transport: Off" in shown() }

        // Transport was Off, so confirming the dialog asks the BMS for On; the simulated BMS takes
        // byte 7 of the request as the new flag.
        activity.findViewById<View>(R.id.button_change_transport).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { "Transport: On" in shown() }
        assertTrue(bms.transport)
    }

    @Test
    fun aBmsThatDoesNotAnswerShowsNoCommunication() {
        // The BMS answers only to station code 42, so 43 makes it drop every request and the
        // download never gets an answer.
        openWithCodes(code2 = 43)
        waitUntil { activity.findViewById<View>(R.id.containerInfo).visibility == View.VISIBLE }

        assertEquals(listOf("The battery does not answer."), texts(activity.findViewById(R.id.containerInfo)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_container).visibility)
        // Refresh stays enabled so the user can retry after getting no answer.
        assertTrue(activity.findViewById<View>(R.id.swipe_refresh).isEnabled)
    }

    @Test
    fun leavingTheScreenDisconnects() {
        openWithCodes()
        val bleManager = koin<BleManager>()
        waitUntil { bleManager.isConnected() }

        // Running the lifecycle to destroyed has to drop the connection; the test passes only once
        // the manager reports DISCONNECTED.
        controller.pause().stop().destroy()
        waitUntil { bleManager.getConnectionState() == BleManager.BleConnectionState.DISCONNECTED }
    }
}
