/*
 * Drives the remote-support flow end to end. Each test opens the main screen, clicks its
 * remote-support button and builds AssistanceActivity from the intent that click started. It then
 * connects either through the scan screen, whose result is faked, or through a link opened
 * beforehand. Assertions read on-screen texts and visibilities, and waitUntil polls for views that
 * appear only once the connection settles. connectThroughTheScan needs the activity from
 * openFromMainScreen, and controller is set only there.
 */
package com.lanvirio.bms.ui.assistance

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.lanvirio.bms.AppTest
import com.lanvirio.bms.R
import com.lanvirio.bms.ui.main.MainActivity
import com.lanvirio.bms.ui.scan.ScanDevicesActivity
import com.lanvirio.bms.utils.EXTRA_DEVICE_MAC
import com.lanvirio.bms.utils.EXTRA_DEVICE_NAME

import eu.talvazo.blelibrary.BleManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class AssistanceTest : AppTest() {

    /**
     * Set by openFromMainScreen; only the last test drives it further, taking the screen through
     * pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<AssistanceActivity>

    /** From the main screen's remote-support button to the connect screen. */
    private fun openFromMainScreen(): AssistanceActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.button_remote_support).performClick()
        // The intent the main screen started is handed to the new activity, so it gets the same
        // extras it would on a device.
        controller = Robolectric.buildActivity(AssistanceActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        return controller.get()
    }

    /** Taps connect and answers the scan screen with the simulated BMS. */
    private fun connectThroughTheScan(activity: AssistanceActivity) {
        activity.findViewById<View>(R.id.button_connect).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        // Fails unless the connect button launched ScanDevicesActivity for a result.
        assertEquals(ScanDevicesActivity::class.java.name, scan.intent.component!!.className)
        // Answers the pending request as if the user picked the simulated device: RESULT_OK with
        // its MAC and name as extras.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_DEVICE_MAC, bms.mac).putExtra(EXTRA_DEVICE_NAME, bms.name))
    }

    /**
     * Null when the view is not in the current layout, so an assertion on a missing view fails
     * rather than throwing.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun connectingThroughTheScanOpensTheAssistanceScreen() {
        val activity = openFromMainScreen()
        assertEquals("Connect a battery", text(activity, R.id.button_connect_text))

        connectThroughTheScan(activity)
        // The loading panel shows right after the scan result, before the connection has finished.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.container_loading).visibility)
        waitUntil { activity.findViewById<View>(R.id.text_session_code) != null }

        assertEquals(bms.name, text(activity, R.id.text_device_name))
        assertEquals(bms.mac, text(activity, R.id.text_mac))
        // Six characters from uppercase letters other than O and digits other than 0; "K7MZ2A"
        // matches, "KO7MZ2" does not.
        assertTrue(text(activity, R.id.text_session_code)!!.matches(Regex("[A-NP-Z1-9]{6}")))
    }

    @Test
    fun aRefusedConnectionBringsBackTheConnectPanelWithAMessage() {
        // Set before the connection is attempted, so the link is refused from the start.
        bms.refuseConnection = true
        val activity = openFromMainScreen()

        connectThroughTheScan(activity)
        waitUntil { "Connection failed." in texts(activity.window.decorView) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.container_connect).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.container_loading).visibility)
        assertEquals("Connect a battery", text(activity, R.id.button_connect_text))
    }

    @Test
    fun withADeviceConnectedTheButtonGoesStraightToAssistance() {
        val bleManager = koin<BleManager>()
        // Connects before the screen opens, so the button shows the connected text.
        bleManager.connectToDevice(bms.mac)
        waitUntil { bleManager.isConnected() }
        val activity = openFromMainScreen()

        assertEquals("Go to assistance", text(activity, R.id.button_connect_text))
        activity.findViewById<View>(R.id.button_connect).performClick()
        waitUntil { activity.findViewById<View>(R.id.text_session_code) != null }
        assertEquals(bms.mac, text(activity, R.id.text_mac))
        // generateSequence stops at the first null, so every activity started so far is checked
        // and none may be the scan screen.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }
            .none { it.component?.className == ScanDevicesActivity::class.java.name })

        // leaving disconnects
        controller.pause().stop().destroy()
        waitUntil { !bleManager.isConnected() }
    }
}
