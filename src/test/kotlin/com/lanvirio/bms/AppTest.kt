package com.lanvirio.bms

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvirio.bms.stubs.SimulatedBms

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/**
 * A phone with Bluetooth on, location on and granted, and the simulated BMS nearby.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var bms: SimulatedBms

    @Before
    fun setUpPhone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bms = SimulatedBms().install()
    }

    @After
    fun stopApp() {
        stopKoin()
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /**
     * Runs the main looper, and lets BleManager's timers run in real time, until the condition
     * holds; fails if it does not within the timeout.
     */
    fun waitUntil(timeoutMillis: Long = 8000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            // 10 ms of the looper's clock per turn, so layout and animation frames run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not met in $timeoutMillis ms", condition())
    }

    /** The rows of a list, all laid out. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Every text shown under the view. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
