/*
 * Exercises the two screens that BatteryInfoActivity starts for a result. ScanDevicesActivity
 * lists advertising batteries, handles location being off and an empty scan, and returns the
 * tapped device's MAC and name. CodesActivity adds code pairs through a dialog, deletes them by
 * button or by left swipe, and returns the tapped entry's index. Each test builds one activity
 * alone under Robolectric and checks the views together with what DataManager stores or the result
 * intent the activity finishes with.
 */
package com.lanvirio.bms.ui.batteryinfo

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

class ScanAndCodesTest : AppTest() {

    /**
     * The dialog shown most recently by any activity; the cast fails if it is not a platform
     * AlertDialog.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun scanListsTheBmsAndATapReturnsIt() {
        val activity = Robolectric.buildActivity(ScanDevicesActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_devices)
        // Sent after setup, while the scan is already running, so the advertisement reaches its
        // callback; the simulated BMS delivers only to active scans whose filters match.
        bms.advertise(-61)
        waitUntil { list.adapter!!.itemCount == 1 }

        val row = rows(list).single()
        // The row shows the name, the MAC and the RSSI as '-61 dB'.
        assertEquals(listOf(bms.name, bms.mac, "-61 dB"), texts(row))
        // The device is picked by clicking the row's container, not the row itself.
        row.findViewById<View>(R.id.itemContainer).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(bms.mac, shadowOf(activity).resultIntent.getStringExtra(EXTRA_DEVICE_MAC))
        assertEquals(bms.name, shadowOf(activity).resultIntent.getStringExtra(EXTRA_DEVICE_NAME))
    }

    @Test
    fun aScanThatFindsNothingSaysSoAndLocationOffAsksToTurnItOn() {
        // With GPS off the screen opens a dialog, and its positive button has to lead to the
        // system location settings.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = Robolectric.buildActivity(ScanDevicesActivity::class.java).setup().get()

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the settings activity to start, then reads it off the shadow.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // the scan ends (as its timer ends it) with nothing found
        koin<BleManager>().stopDiscovering()
        // After discovery stops with no result, containerInfo becomes visible and carries the only
        // message.
        waitUntil { activity.findViewById<View>(R.id.containerInfo).visibility == View.VISIBLE }
        assertEquals(listOf("No battery found."), texts(activity.findViewById(R.id.containerInfo)))

        // Rescan hides the message at once and discovery is running again.
        activity.findViewById<View>(R.id.button_rescan).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containerInfo).visibility)
        assertTrue(koin<BleManager>().isDiscovering())
    }

    @Test
    fun aRefusedPasswordSavesNothingAndSaysSo() {
        // Started the way the battery screen starts it, with the device name extra, which the add
        // dialog prefills.
        val activity = Robolectric.buildActivity(CodesActivity::class.java,
            Intent(app, CodesActivity::class.java).putExtra(EXTRA_DEVICE_NAME, bms.name)).setup().get()

        activity.findViewById<View>(R.id.button_add_code).performClick()
        val dialog = latestDialog()
        assertEquals(bms.name, dialog.findViewById<EditText>(R.id.edit_text_device_name).text.toString())
        // This pair of passwords is refused, so the screen has to report it and store nothing.
        dialog.findViewById<EditText>(R.id.edit_text_password_1).setText("1234567")
        dialog.findViewById<EditText>(R.id.edit_text_password_2).setText("765432")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The message is searched for in the whole window, since it is not inside the codes list.
        waitUntil { "Invalid password: the codes were not saved." in texts(activity.window.decorView) }
        assertTrue(koin<DataManager>().getDevicesCodes().isEmpty())
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recycler_codes).adapter!!.itemCount)
    }

    @Test
    fun codesAreDeletedByButtonOrSwipeAndATapReturnsTheIndex() {
        val dataManager = koin<DataManager>()
        // Three saved entries appear as rows in storage order.
        dataManager.setDevicesCodes(listOf(DeviceCodes("A", 1, 2), DeviceCodes("B", 3, 4), DeviceCodes("C", 5, 6)))
        val activity = Robolectric.buildActivity(CodesActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_codes)
        assertEquals(listOf("A", "B", "C"), rows(list).map { it.findViewById<TextView>(R.id.text_device_name).text.toString() })

        // The delete button of row 0 removes A from storage as well as from the list.
        rows(list)[0].findViewById<View>(R.id.button_delete).performClick()
        assertEquals(listOf("B", "C"), dataManager.getDevicesCodes().map { it.name })

        // a left swipe of the last row
        val swipeHelper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val callback = ReflectionHelpers.getField<ItemTouchHelper.Callback>(swipeHelper, "mCallback")
        // Row 1 is now C; after the swipe only B remains, both in storage and on screen.
        callback.onSwiped(list.getChildViewHolder(rows(list)[1]), ItemTouchHelper.LEFT)
        assertEquals(listOf("B"), dataManager.getDevicesCodes().map { it.name })
        assertEquals(listOf("B"), rows(list).map { it.findViewById<TextView>(R.id.text_device_name).text.toString() })

        rows(list)[0].findViewById<View>(R.id.itemContainer).performClick()
        // The tapped row's position, 0, is returned under EXTRA_CODES_INDEX; -1 is only the
        // default when the extra is missing.
        assertEquals(0, shadowOf(activity).resultIntent.getIntExtra(EXTRA_CODES_INDEX, -1))
        assertTrue(activity.isFinishing)
    }
}
