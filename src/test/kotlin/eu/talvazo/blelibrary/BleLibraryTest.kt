/*
 * Tests BleManager and BmsManager directly against the simulated BMS, with no screen involved.
 * Each test gets a fresh BleManager whose connection states are recorded in states in arrival
 * order. It also gets a BmsManager, built by bmsManager, whose callback appends downloads, errors
 * and transport answers to events, so tests wait on list sizes and then check order and types.
 * connect must run before any request, and the station codes given to bmsManager decide whether
 * the BMS answers.
 */
package eu.talvazo.blelibrary

import android.bluetooth.BluetoothDevice

import com.lanvirio.bms.AppTest

import eu.talvazo.blelibrary.BleManager.BleConnectionState
import eu.talvazo.blelibrary.bms.BmsManager
import eu.talvazo.blelibrary.bms.BmsProtocol
import eu.talvazo.blelibrary.bms.Misure

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BleLibraryTest : AppTest() {

    private lateinit var bleManager: BleManager
    /**
     * Both lists keep every callback in order; events holds a Misure, a Throwable, a Boolean or a
     * fixed string, depending on which callback fired.
     */
    private val states = mutableListOf<BleConnectionState>()
    private val events = mutableListOf<Any>()

    private val bmsCallback = object : BmsManager.BmsResponseCallback {
        override fun onBmsResponseDownloadSuccess(misure: Misure) { events.add(misure) }
        override fun onBmsResponseDownloadError(error: Throwable) { events.add(error) }
        override fun onBmsChangeTransportSuccess(isActive: Boolean) { events.add(isActive) }
        // Only a marker string is kept here, not the error itself.
        override fun onBmsChangeTransportError(error: Throwable) { events.add("transport error") }
    }

    @Before
    fun setUpManager() {
        bleManager = BleManager(app)
        bleManager.addObserverBleConnectionState(object : BleManager.BleConnectionStateCallback {
            override fun onConnectionStateChange(state: BleConnectionState) { states.add(state) }
        })
    }

    private fun connect() {
        bleManager.connectToDevice(bms.mac)
        waitUntil { bleManager.isConnected() }
    }

    /**
     * The defaults are the codes the BMS answers to; any other values make it ignore the request.
     */
    private fun bmsManager(lv1: Int = bms.stationLv1, lv2: Int = bms.stationLv2) =
        BmsManager.getBmsManagerLanvirio(bleManager, bmsCallback).apply {
            indirizzoStazioneLv1 = lv1
            indirizzoStazioneLv2 = lv2
        }

    @Test
    fun scanFindsTheBmsAdvertisingTheService() {
        val found = mutableListOf<Pair<BluetoothDevice, Int>>()
        bleManager.addObserverBleScan(object : BleManager.BleScanCallback {
            override fun onScanStateChange(state: BleManager.BleDiscoveryState) {}
            override fun onScanResult(device: BluetoothDevice, rssi: Int) { found.add(device to rssi) }
        })
        // Discovery is started with 1000 and stops by itself, which the end of the test checks.
        bleManager.startDiscovering(1000)
        // The scan is running, so this advertisement reaches the observer together with its RSSI.
        bms.advertise(-55)
        waitUntil { found.isNotEmpty() }

        assertEquals(bms.mac, found[0].first.address)
        assertEquals(bms.name, found[0].first.name)
        assertEquals(-55, found[0].second)
        waitUntil(3000) { !bleManager.isDiscovering() }
    }

    @Test
    fun connectingGoesThroughServiceDiscoveryAndARequestGetsItsWholeChunkedAnswer() {
        connect()
        // Connecting goes through exactly these four states, in this order, with nothing in
        // between.
        assertEquals(listOf(BleConnectionState.CONNECTING, BleConnectionState.DISCOVERING_SERVICES,
            BleConnectionState.DISCOVERED_SERVICES, BleConnectionState.CONNECTED), states)
        assertEquals(bms.mac, bleManager.getConnectedDevice()!!.address)

        var answer: ByteArray? = null
        bleManager.addObserverBleResponse(object : BleManager.BleResponseCallback {
            override fun onResponseSuccess(bytes: ByteArray) { answer = bytes }
            override fun onResponseError(error: Throwable) { throw error }
        })
        // The second argument is the expected answer length: 1 length byte, 5 bytes of command and
        // codes, 49 words (98 bytes) and 1 trailing byte, 105 in all.
        bleManager.sendRequest(BmsProtocol.getRequestStato(bms.stationLv1, bms.stationLv2, 0), 105)
        waitUntil { answer != null }

        // The BMS sends that frame as 20-byte notifications, five full ones and one of 5 bytes,
        // and the manager joins them into one answer whose first byte is its length.
        assertEquals(105, answer!!.size)
        assertEquals(105, answer!![0].toInt())
        assertEquals(listOf(7, 1, 0, 199, 0, 42, 0), bms.requests.single().map { it.toInt() and 0xFF })
    }

    @Test
    fun connectingAgainClosesTheGattStillOpen() {
        connect()
        // The GATT created by the first connection, taken before connecting again.
        val first = shadowOf(bms.device).bluetoothGatts.last()

        bleManager.connectToDevice(bms.mac)
        waitUntil { bleManager.isConnected() }
        assertTrue(shadowOf(first).isClosed)
        assertTrue(!shadowOf(shadowOf(bms.device).bluetoothGatts.last()).isClosed)
    }

    @Test
    fun bmsManagerDownloadsTheBmsState() {
        bms.chargePercent = 64
        // Eight cells of 3400..3407 mV: the last reads 3.407 V and their sum of 27228 mV gives
        // 27.228 V; 1250 centiampere gives 12.5 A.
        bms.cellsMillivolt = MutableList(8) { 3400 + it }
        bms.currentCentiampere = 1250
        bms.temperatureBattery = -5
        connect()

        bmsManager().start()
        waitUntil { events.isNotEmpty() }

        val misure = events.single() as Misure
        assertEquals(64, misure.getCharge())
        assertEquals(8, misure.list_celle.size)
        assertEquals(3.407f, misure.list_celle.last().valore, 0.0001f)
        assertEquals(27.228, misure.getVoltageTot(), 0.001)
        assertEquals(12.5, misure.getCurrent(), 0.001)
        // -5 survives the trip through a 16-bit word, so the temperature is read as signed.
        assertEquals(-5, misure.getBattTemperature())
        // Date and time come from the BMS clock, packed with the year as an offset from 1980 and
        // the seconds halved, so 20 reads back as 20.
        assertEquals(2026, misure.anno_rtc)
        assertEquals(20, misure.secondi_rtc)
    }

    @Test
    fun aBmsAddressedWithOtherCodesDoesNotAnswer() {
        connect()
        // 43 differs from the code 42 the BMS answers to, so the request goes unanswered and the
        // manager reports NoDeviceResponse after a single request.
        bmsManager(lv2 = 43).start()
        waitUntil { events.isNotEmpty() }

        assertTrue(events.single() is BleException.NoDeviceResponse)
        assertEquals(1, bms.requests.size)
    }

    @Test
    fun changeTransportFlagAsksForTheOppositeAndReportsTheBmsAnswer() {
        connect()
        val manager = bmsManager()
        manager.start()
        waitUntil { events.size == 1 }

        // Each call asks for the opposite of the current flag, and the event carries the BMS's
        // answer: true first, then false.
        manager.changeTransportFlag()
        waitUntil { events.size == 2 }
        assertEquals(true, events[1])
        assertTrue(bms.transport)

        manager.changeTransportFlag()
        waitUntil { events.size == 3 }
        assertEquals(false, events[2])
        assertTrue(!bms.transport)
    }

    @Test
    fun aDroppedLinkIsReportedAndClearsThePendingRequest() {
        connect()
        // With station code 1 the BMS never answers, so the request is still pending when the link
        // drops.
        val manager = bmsManager(lv1 = 1)
        manager.start()
        waitUntil { bms.requests.isNotEmpty() }

        bms.dropLink()
        waitUntil { !bleManager.isConnected() }
        assertEquals(BleConnectionState.DISCONNECTED, states.last())

        // the request that was pending no longer blocks a new one, which finds no device (once
        // the first request's writing thread is done)
        Thread.sleep(1100)
        // A new start after the drop is not blocked by the old request and fails with
        // NoDeviceConnected.
        manager.start()
        waitUntil { events.isNotEmpty() }
        assertTrue(events.single() is BleException.NoDeviceConnected)
    }
}
