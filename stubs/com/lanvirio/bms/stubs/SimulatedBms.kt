/*
 * STAND-IN, not part of the app: a simulated BMS device on Robolectric's Bluetooth shadows, for the
 * tests and the start (there is no phone and no battery here). It advertises the app's service,
 * accepts the GATT connection, reads each request frame the app writes, answers only requests that
 * carry its own station codes, with a frame built from its own state, in 20-byte notifications, and
 * flips its transport flag on the transport request. It can refuse a connection and drop the link.
 */
package com.lanvirio.bms.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.util.UUID

class SimulatedBms(
    val name: String = "SIM-BMS",
    val mac: String = "C4:BE:84:00:00:01",
    /** The station codes this BMS answers to. */
    val stationLv1: Int = 199,
    val stationLv2: Int = 42
) {
    //region STATE
    var cellsMillivolt = MutableList(13) { 3300 + it * 5 }
    var temperatureBattery = 21
    var temperatureBms = 23
    var currentCentiampere = -1973
    var chargePercent = 79
    var charger = true
    var load = false
    var charging = false
    var endOfCharge = false
    var transport = false
    var balancingCells = 0
    /** Alarm bits 0..7 with their warning bits 8..15, as the BMS reports them. */
    var alarmBits = 0
    var alarm1Bits = 0
    var chargingCycles = 57
    var nominalDeciampereHours = 1000
    var softwareHundredths = 123
    var clock: LocalDateTime = LocalDateTime.of(2026, 12, 17, 10, 30, 20)
    var refuseConnection = false
    //endregion

    /** Every complete request frame received, answered or not. */
    val requests = mutableListOf<ByteArray>()

    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var request = ByteArrayOutputStream()
    private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val characteristic = BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)
    /** A twin of the characteristic for the answers, so they never touch what the app writes. */
    private val notifier = BluetoothGattCharacteristic(CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0)

    lateinit var device: BluetoothDevice
        private set

    init {
        characteristic.addDescriptor(BluetoothGattDescriptor(DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
    }

    /**
     * Makes the device known to the adapter: from now on connections to its MAC reach this BMS.
     */
    fun install(): SimulatedBms {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> onConnection(gatt) }
        return this
    }

    /**
     * One advertisement, heard by every running scan whose filters match it.
     */
    fun advertise(rssi: Int = -60) {
        // AD types 0x01 flags, 0x07 the service's 128-bit UUID (little-endian), 0x09 the name
        val uuid = java.nio.ByteBuffer.allocate(16)
            .putLong(SERVICE_UUID.mostSignificantBits).putLong(SERVICE_UUID.leastSignificantBits).array().reversedArray()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid +
            byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        val scanRecord = ReflectionHelpers.callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes",
            ClassParameter.from(ByteArray::class.java, record))
        val result = ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        for (scan in shadowOf(scanner).activeScans.toList()) {
            if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** The link goes down as when the battery is switched off. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(mac) }
    }

    private fun onConnection(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        if (refuseConnection) {
            main.post { app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        this.gatt = gatt
        request = ByteArrayOutputStream()
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)
            override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                app.onCharacteristicRead(gatt, c, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) =
                app.onCharacteristicChanged(gatt, c)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                onChunkWritten(c.value.copyOf())
                app.onCharacteristicWrite(gatt, c, status)
            }
        })
        main.post { if (!shadow.isClosed) shadow.notifyConnection(mac) }
    }

    /** Called on the app's writing thread; the answer goes out from the main looper. */
    private fun onChunkWritten(chunk: ByteArray) {
        request.write(chunk)
        val bytes = request.toByteArray()
        if (bytes.isEmpty() || bytes.size < (bytes[0].toInt() and 0xFF)) return
        request = ByteArrayOutputStream()
        main.post { onRequest(bytes) }
    }

    private fun onRequest(frame: ByteArray) {
        requests.add(frame)
        if (frame.size < 7 || word(frame, 2) != stationLv1 || word(frame, 4) != stationLv2) return
        when (frame[1].toInt()) {
            COMMAND_STATUS -> send(answer(frame, statusWords()))
            COMMAND_TRANSPORT -> {
                transport = frame.getOrElse(7) { 0 }.toInt() == 1
                send(answer(frame, byteArrayOf(if (transport) 1 else 0)))
            }
        }
    }

    /**
     * The 49 words of the status answer, at the places of the first protocol: one block of cells.
     */
    private fun statusWords(): ByteArray {
        val w = IntArray(49)
        w[0] = temperatureBattery
        w[1] = temperatureBms
        w[2] = currentCentiampere
        cellsMillivolt.take(16).forEachIndexed { i, mv -> w[4 + i] = mv }
        w[20] = if (cellsMillivolt.isEmpty()) 0 else cellsMillivolt.sum() / cellsMillivolt.size
        w[21] = alarmBits
        val residualAh = nominalDeciampereHours * chargePercent / 1000.0
        val residual = (residualAh * 360000).toLong()
        w[22] = (residual shr 16).toInt()
        w[23] = residual.toInt()
        w[24] = chargePercent
        w[26] = chargingCycles
        w[27] = nominalDeciampereHours
        w[28] = balancingCells
        w[29] = ((clock.year - 1980) shl 9) or (clock.monthValue shl 5) or clock.dayOfMonth
        w[30] = (clock.hour shl 11) or (clock.minute shl 5) or (clock.second / 2)
        w[31] = cellsMillivolt.size
        w[36] = bit(charger, 0) or bit(load, 1) or bit(charging, 4) or bit(endOfCharge, 10)
        w[37] = alarm1Bits
        w[38] = softwareHundredths
        w[39] = 1
        w[45] = cellsMillivolt.sum()
        w[46] = 16
        w[48] = bit(transport, 3)
        return ByteArray(w.size * 2) { i -> (if (i % 2 == 0) w[i / 2] shr 8 else w[i / 2]).toByte() }
    }

    /** Length, the request's command and station codes, the data, one trailing byte. */
    private fun answer(request: ByteArray, data: ByteArray): ByteArray {
        val frame = byteArrayOf(0) + request.copyOfRange(1, 6) + data + byteArrayOf(0)
        frame[0] = frame.size.toByte()
        return frame
    }

    /**
     * The answer in 20-byte notifications, back to back on the one characteristic, as a device
     * sends them.
     */
    private fun send(frame: ByteArray) {
        val gatt = gatt ?: return
        for (from in frame.indices step 20) {
            if (shadowOf(gatt).isClosed) return
            notifier.value = frame.copyOfRange(from, minOf(frame.size, from + 20))
            @Suppress("DEPRECATION")
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifier)
        }
    }

    private fun word(frame: ByteArray, at: Int) = ((frame[at].toInt() and 0xFF) shl 8) or (frame[at + 1].toInt() and 0xFF)
    private fun bit(on: Boolean, position: Int) = if (on) 1 shl position else 0

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("1d5688de-866d-3aa4-ec46-a1bddb37ecf6")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("af20fbac-2518-4998-9af7-af42540731b3")
        val DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val COMMAND_STATUS = 0x01
        const val COMMAND_TRANSPORT = 0x02
    }
}
