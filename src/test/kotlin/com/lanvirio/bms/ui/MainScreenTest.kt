package com.lanvirio.bms.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.lanvirio.bms.AppTest
import com.lanvirio.bms.R
import com.lanvirio.bms.ui.assistance.AssistanceActivity
import com.lanvirio.bms.ui.batteryinfo.BatteryInfoActivity
import com.lanvirio.bms.ui.main.MainActivity
import com.lanvirio.bms.ui.splash.SplashActivity
import com.lanvirio.bms.utils.ENABLE_BLUETOOTH_REQUEST_CODE
import com.lanvirio.bms.utils.PermissionUtils
import com.lanvirio.bms.utils.WEB_URL_LANVIRIO

import eu.talvazo.blelibrary.BleManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.time.Duration

class MainScreenTest : AppTest() {

    private fun mainActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun startedScreens(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    @Test
    fun splashOpensTheMainScreenAfterTwoSecondsAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainScreenShowsTheVersionAndOpensTheSiteOnlyWithABrowser() {
        val activity = mainActivity()
        assertEquals("Version 2.0.1 - 10", activity.findViewById<TextView>(R.id.label_version).text.toString())

        activity.findViewById<View>(R.id.logo).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        val view = Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URL_LANVIRIO))
        shadowOf(activity.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        for (id in listOf(R.id.logo, R.id.text_site, R.id.text_powered)) {
            activity.findViewById<View>(id).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(WEB_URL_LANVIRIO, started.dataString)
        }
    }

    @Test
    fun withoutLocationPermissionTheButtonsAskForItAndOpenNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = mainActivity()

        activity.findViewById<View>(R.id.button_battery_management).performClick()

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PermissionUtils.REQUEST_CODE_PERMISSION_FINE_LOCATION, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        assertTrue(BatteryInfoActivity::class.java.name !in startedScreens(activity))

        // once refused, the rationale comes first
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        activity.findViewById<View>(R.id.button_battery_management).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.message_rationale_bluetooth_permission), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).lastRequestedPermission !== request }
        assertEquals(PermissionUtils.REQUEST_CODE_PERMISSION_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun withBluetoothOffTheButtonsAskToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = mainActivity()

        activity.findViewById<View>(R.id.button_remote_support).performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.action)
        assertEquals(ENABLE_BLUETOOTH_REQUEST_CODE, started.requestCode)
        assertTrue(AssistanceActivity::class.java.name !in startedScreens(activity))
    }

    @Test
    fun withPermissionAndBluetoothTheButtonsOpenTheirScreens() {
        val activity = mainActivity()

        activity.findViewById<View>(R.id.button_battery_management).performClick()
        assertEquals(BatteryInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.button_remote_support).performClick()
        assertEquals(AssistanceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun bluetoothTurnedOnRefreshesTheScannerAndARefusalDoesNot() {
        // Bluetooth off and no scanning while off: the manager starts without a scanner
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        val activity = mainActivity()
        val bleManager = koin<BleManager>()
        val request = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)

        activity.findViewById<View>(R.id.button_battery_management).performClick()
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        bleManager.startDiscovering()
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())

        shadowOf(adapter).setEnabled(false)
        activity.findViewById<View>(R.id.button_battery_management).performClick()
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        bleManager.startDiscovering()
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
        bleManager.stopDiscovering()
    }
}
