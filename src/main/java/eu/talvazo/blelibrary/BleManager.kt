/*
 * Runs one Bluetooth LE link at a time: a scan filtered by SERVICE_UUID, a GATT connection,
 * service discovery, enabling indications on one characteristic, and then request/response
 * exchanges over that characteristic. GATT callbacks are posted to the main looper, and
 * changeConnectionState turns each state into the next step: discoverServices, characteristic
 * setup, then CONNECTED. sendRequest runs on an io thread and hands chunks to write, which waits
 * on writeNext until onCharacteristicWrite releases it. Incoming bytes build up in
 * bufferByteResponse until expectedResponseLength is reached or the response timer fires.
 * isResponseExpected, writeNext, bufferByteResponse and expectedResponseLength are shared by all
 * these paths, and restoreRW resets them.
 */
package eu.talvazo.blelibrary

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import androidx.core.app.ActivityCompat

import eu.talvazo.blelibrary.utils.BytesUtils
import eu.talvazo.blelibrary.utils.LibLog

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BleManager(private val context: Context) {
    fun requireContext(): Context = context

    enum class BleDiscoveryState {
        SCAN_START,
        SCAN_STOP,
    }
    /**
     * In a normal connect the states run CONNECTING, DISCOVERING_SERVICES (when the profile
     * reports connected), DISCOVERED_SERVICES, and then CONNECTED once the characteristic is set
     * up.
     */
    enum class BleConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        CONNECTION_FAILED,
        CONNECTION_LOST,
        DISCOVERING_SERVICES,
        DISCOVERED_SERVICES
    }
    enum class BluetoothState {
        ON,
        OFF
    }
    internal enum class ConnectionPriority {
        HIGH,
        BALANCED
    }
    /**
     * id is the ScanSettings scan mode that startDiscovering passes to setScanMode.
     */
    enum class BleScanMode(val id: Int) {
        LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
        BALANCED(ScanSettings.SCAN_MODE_BALANCED),
        LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY)
    }

    /**
     * Each observer below has a single slot: an add call replaces the previous observer, and a
     * remove call sets it to null.
     */
    interface BleStateCallback {
        fun onStateChange(state: BluetoothState)
    }
    interface BleScanCallback {
        fun onScanStateChange(state: BleDiscoveryState)
        fun onScanResult(device: BluetoothDevice, rssi: Int)
    }
    interface BleConnectionStateCallback {
        fun onConnectionStateChange(state: BleConnectionState)
    }
    /**
     * Each request is answered with at most one of these calls, because onResponse resets
     * isResponseExpected after delivering.
     */
    interface BleResponseCallback {
        fun onResponseSuccess(bytes: ByteArray)
        fun onResponseError(error: Throwable)
    }

    internal val TAG = "BleManager"

    // ///////////////////////////////////////////////////////////////////////////
    // private/internal variables
    // ///////////////////////////////////////////////////////////////////////////
    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Taken when the manager is built; it may be null while Bluetooth is off, and every scan call
     * is skipped through ?. until updateLeScanner fetches it again.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Set by onDeviceDiscoverdServices; write dereferences gattCharacteristic with !!, so requests
     * depend on a finished setup.
     */
    private var gattService: BluetoothGattService? = null
    private var gattCharacteristic: BluetoothGattCharacteristic? = null
    private var bluetoothDevice: BluetoothDevice? = null

    private var bleStateCallback: BleStateCallback? = null
    internal var bleScanCallback: BleScanCallback? = null
    private var bleConnectionStateObserver: BleConnectionStateCallback? = null
    internal var bleResponseObserver: BleResponseCallback? = null

    // List of available devices, added when device found
    internal val devicesList: MutableList<BluetoothDevice> = mutableListOf()

    /**
     * Updated through changeConnectionState, which also runs the side effects of each new state.
     */
    private var connectionState: BleConnectionState = BleConnectionState.NONE
    private var discoveryState: BleDiscoveryState = BleDiscoveryState.SCAN_STOP

    private val defaultBatchSize = 20
    /**
     * Chunk size in bytes used by write; connectToDevice resets it to 20.
     */
    private var maxBatchSize = defaultBatchSize

    /**
     * Accumulates notified bytes across fragments until a response is delivered or restoreRW
     * clears it.
     */
    private var bufferByteResponse = byteArrayOf()
    /**
     * -1 means no fixed length: whatever has arrived when the response timer fires is delivered as
     * the response.
     */
    private var expectedResponseLength: Int = -1

    // ReadWriteOperation variable
    private var isResponseExpected = AtomicBoolean(false)
    /**
     * Set to false before each chunk is written and to true by a successful onCharacteristicWrite;
     * write spins on it between chunks.
     */
    internal var writeNext = AtomicBoolean(true)
    /**
     * Passed to LibLog.log as its enable flag; ScanResultRunnable reads it as well.
     */
    internal var log = false

    // ///////////////////////////////////////////////////////////////////////////
    // private/internal Disposables
    // ///////////////////////////////////////////////////////////////////////////
    private var disposableScanTimer: Disposable? = null
    /**
     * Holds the Completable that runs the whole request; cancelSendRequest disposes it.
     */
    private var disposableSendRequest: Disposable? = null
    private var disposableRequestTimer: Disposable? = null
    private var disposableResponseTimer: Disposable? = null

    // ///////////////////////////////////////////////////////////////////////////
    // Companion object
    // ///////////////////////////////////////////////////////////////////////////
    companion object {
        /**
         * Defaults: a 20 s scan, 1 s for the whole chunked write, and 500 ms of silence allowed
         * between response fragments.
         */
        private const val DEFAULT_SCAN_TIMER_MILLIS: Long = 20000
        private const val DEFAULT_REQUEST_TIMER_MILLIS: Long = 1000
        private const val DEFAULT_RESPONSE_TIMER_MILLIS: Long = 500

        private val SERVICE_UUID: UUID = UUID.fromString("1d5688de-866d-3aa4-ec46-a1bddb37ecf6")
        private val CHARACTERISTIC_UUID: UUID = UUID.fromString("af20fbac-2518-4998-9af7-af42540731b3")
        private val DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
    private var scanTimerMillis = DEFAULT_SCAN_TIMER_MILLIS
    /**
     * startDiscovering calls this with its own timerMillis argument before it starts the timer, so
     * the argument given there is the value used.
     */
    fun setScanTimer(millis: Long) {
        scanTimerMillis = millis
    }
    private var requestTimerMillis = DEFAULT_REQUEST_TIMER_MILLIS
    /**
     * Limits the full write of a request, from the first chunk to the last confirmation.
     */
    fun setRequestTimer(millis: Long) {
        requestTimerMillis = millis
    }
    private var responseTimerMillis = DEFAULT_RESPONSE_TIMER_MILLIS
    /**
     * The response timer restarts after every fragment, so this is the longest gap allowed between
     * fragments, not the total response time.
     */
    fun setResponseTimer(millis: Long) {
        responseTimerMillis = millis
    }

    fun showLog(show: Boolean) {
        log = show
    }
    // ///////////////////////////////////////////////////////////////////////////
    // Initial Methods
    // ///////////////////////////////////////////////////////////////////////////
    fun updateLeScanner() {
        bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
    }
    fun addObserverBleState(observer: BleStateCallback) {
        bleStateCallback = observer
    }
    fun removeObserverBleState() {
        bleStateCallback = null
    }
    fun addObserverBleScan(observer: BleScanCallback) {
        bleScanCallback = observer
    }
    fun removeObserverBleScan() {
        bleScanCallback = null
    }
    fun addObserverBleConnectionState(observer: BleConnectionStateCallback) {
        bleConnectionStateObserver = observer
    }
    fun removeObserverBleConnectionState() {
        bleConnectionStateObserver = null
    }
    fun addObserverBleResponse(observer: BleResponseCallback) {
        bleResponseObserver = observer
    }
    fun removeObserverBleResponse() {
        bleResponseObserver = null
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Checks Methods
    // ///////////////////////////////////////////////////////////////////////////
    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter.isEnabled
    }
    fun isLocationPermissionGranted(): Boolean {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    fun getConnectionState(): BleConnectionState { return connectionState }
    fun getConnectedDevice(): BluetoothDevice? {
        // Returns null until the state reaches CONNECTED, including while services are still being
        // discovered.
        return if (isConnected() && bluetoothDevice != null) { bluetoothDevice!! } else { null }
    }
    /**
     * Any adapter state other than STATE_ON, such as turning on or off, is reported as OFF.
     */
    fun getBluetoothState() = getBluetoothState(bluetoothAdapter.state)

    // ///////////////////////////////////////////////////////////////////////////
    // Observe Bluetooth State Methods
    // ///////////////////////////////////////////////////////////////////////////
    fun startObserveState() {
        LibLog.log(log, TAG, "START OBSERVE")
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(bluetoothStateReceiver, filter)
    }
    fun stopObserveState() {
        LibLog.log(log, TAG, "STOP OBSERVE")
        // unregisterReceiver throws if the receiver is not registered, so stopping twice or
        // stopping before startObserveState is silently ignored.
        try{ context.unregisterReceiver(bluetoothStateReceiver) } catch (ex: Exception){}
    }
    private val bluetoothStateReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LibLog.log(log, TAG, "STATE CHANGED")
            // When the adapter goes off during a connection, forcing DISCONNECTED runs
            // onDeviceDisconnected, which closes the GATT client and drops any pending request.
            if (bluetoothAdapter.state == BluetoothAdapter.STATE_OFF) {
                if (isConnected()) {
                    changeConnectionState(BleConnectionState.DISCONNECTED)
                }
            }
            bleStateCallback?.onStateChange(getBluetoothState(bluetoothAdapter.state))
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // LeScan Methods
    // ///////////////////////////////////////////////////////////////////////////
    fun isDiscovering() = (discoveryState == BleDiscoveryState.SCAN_START)
    /**
     * Clears the device list and restarts the scan. The scan ends through the timer or
     * stopDiscovering. With withFilters the scanner only reports advertisements carrying
     * SERVICE_UUID; a null filter list reports every device.
     */
    fun startDiscovering(timerMillis: Long = DEFAULT_SCAN_TIMER_MILLIS, scanMode: BleScanMode = BleScanMode.BALANCED, withFilters: Boolean = true) {
        devicesList.clear()
        setScanTimer(timerMillis)
        // A scan still running is stopped first, with its timer.
        stopScanTimer()
        bluetoothLeScanner?.stopScan(scanCallback)
        startScanTimer()
        discoveryState = BleDiscoveryState.SCAN_START
        bleScanCallback?.onScanStateChange(discoveryState)
        val settings = ScanSettings.Builder().setScanMode(scanMode.id).build()
        // Scan results on this path all carry SERVICE_UUID in their advertisement, the same
        // service looked up after connecting.
        val filters: List<ScanFilter>? = if (withFilters) mutableListOf(
            ScanFilter.Builder()
                .setServiceUuid(
                    ParcelUuid(
                        SERVICE_UUID
                    )
                )
                .build()
        ) else null
        bluetoothLeScanner?.startScan(filters, settings, scanCallback)
    }
    /**
     * Notifies SCAN_STOP and clears the list even when no scan was running; connectToDevice and
     * disconnectFromDevice rely on this to end any scan.
     */
    fun stopDiscovering() {
        stopScanTimer()
        bluetoothLeScanner?.stopScan(scanCallback)
        discoveryState = BleDiscoveryState.SCAN_STOP
        devicesList.clear()
        bleScanCallback?.onScanStateChange(discoveryState)
    }
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Handled on the main looper by ScanResultRunnable, which updates devicesList and
            // notifies the scan observer.
            Handler(Looper.getMainLooper()).post(ScanResultRunnable(this@BleManager, result))
        }
    }
    private fun startScanTimer() {
        // Fires once after scanTimerMillis on the main thread; stopDiscovering then disposes this
        // same timer.
        disposableScanTimer = Observable.timer(scanTimerMillis, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {// timer complete, stop scan
            stopDiscovering()
        }
    }
    private fun stopScanTimer() {
        disposableScanTimer?.dispose()
        disposableScanTimer = null
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Connect to device methods
    // ///////////////////////////////////////////////////////////////////////////
    fun connectToDevice(device: BluetoothDevice) {
        stopDiscovering()
        maxBatchSize = defaultBatchSize
        bluetoothDevice = device
        // A gatt still open is closed first, so its client and its callbacks end with it.
        dismissServices()
        changeConnectionState(BleConnectionState.CONNECTING)
        try {
            bluetoothGatt = bluetoothDevice!!.connectGatt(context, false, gattCallback)
        } catch (e: Exception) {
            changeConnectionState(BleConnectionState.CONNECTION_FAILED)
        }
    }
    /**
     * Same sequence as the device overload; an invalid address makes getRemoteDevice throw before
     * the try block, so that exception reaches the caller.
     */
    fun connectToDevice(macAddress: String) {
        stopDiscovering()
        maxBatchSize = defaultBatchSize
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress)
        // A gatt still open is closed first, so its client and its callbacks end with it.
        dismissServices()
        changeConnectionState(BleConnectionState.CONNECTING)
        try {
            bluetoothGatt = bluetoothDevice!!.connectGatt(context, false, gattCallback)
        } catch (e: Exception) {
            changeConnectionState(BleConnectionState.CONNECTION_FAILED)
        }
    }
    /**
     * Only asks the stack to disconnect; the DISCONNECTED state arrives later through
     * gattCallback, and that path closes the client.
     */
    fun disconnectFromDevice() {
        stopDiscovering()
        bluetoothGatt?.disconnect()
    }
    fun isConnected() = (connectionState == BleConnectionState.CONNECTED)
    fun dismissServices() {
        // The client is closed but bluetoothGatt keeps its reference until the next connect
        // replaces it.
        bluetoothGatt?.close()
    }
    fun reconnect(): Boolean {
        // Returns false if no device was ever set, otherwise repeats the full connect sequence
        // with the last device.
        bluetoothDevice ?: return false
        connectToDevice(bluetoothDevice!!)
        return true
    }

    /**
     * Runs on the sendRequest io thread and blocks it 500 ms after each request. A normal request
     * therefore spends at least 1 s in its HIGH and BALANCED calls, and an error path adds another
     * 500 ms.
     */
    private fun setConnectionPriority(priority: ConnectionPriority) {
        when(priority) {
            ConnectionPriority.HIGH -> {
                bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                Thread.sleep(500)
            }
            ConnectionPriority.BALANCED -> {
                bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
                Thread.sleep(500)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Handler(Looper.getMainLooper()).post {
                LibLog.log(log, TAG, "onConnectionStateChange - status $status - newState $newState")
                // status is only logged; the new profile state alone, mapped by
                // getBleConnectionState, decides the next connection state.
                changeConnectionState(getBleConnectionState(newState, connectionState))
            }
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Handler(Looper.getMainLooper()).post(ServicesDiscoveredRunnable(this@BleManager, status))
        }
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            Handler(Looper.getMainLooper()).post(CharacteristicChangedRunnable(this@BleManager, characteristic))
        }
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Handler(Looper.getMainLooper()).post(CharacteristicReadRunnable(this@BleManager, characteristic))
        }
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic?, status: Int) {
            when(status) {
                // Success only releases the waiting write loop. A failure leaves writeNext false
                // here and hands the failure to CharacteristicWriteRunnable on the main looper.
                BluetoothGatt.GATT_SUCCESS -> { writeNext.set(true) }
                else -> { Handler(Looper.getMainLooper()).post(CharacteristicWriteRunnable(this@BleManager)) }
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Send Request methods
    // ///////////////////////////////////////////////////////////////////////////
    private fun startRequestTimer() {
        // Covers the whole chunked write. It fires on the main thread, and if a response is still
        // expected it reports NoDeviceResponse, which ends the request through onResponse.
        disposableRequestTimer = Observable.timer(requestTimerMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                stopRequestTimer()
                if (!isResponseExpected.get()) return@subscribe
                LibLog.log(log, TAG, "NO DEVICE RESPONSE REQUEST TIMER")
                onResponse(null, BleException.NoDeviceResponse())
            }
        LibLog.log(log, TAG, "START REQUEST TIMER")
    }
    private fun stopRequestTimer() {
        disposableRequestTimer?.dispose()
        disposableRequestTimer = null
        LibLog.log(log, TAG, "STOP REQUEST TIMER")
    }

    private fun startResponseTimer() {
        // Started after the write and restarted after each fragment, so it measures silence. For
        // example, with 10 bytes expected, 6 received and then 500 ms of silence, it reports
        // NoDeviceResponse and the 6 bytes are dropped. With length -1 and some bytes buffered,
        // those bytes are delivered as the response.
        disposableResponseTimer = Observable.timer(responseTimerMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                stopResponseTimer()
                if (!isResponseExpected.get()) return@subscribe
                // check if we have received a temp response, if not, we report an error
                if (expectedResponseLength == -1 && bufferByteResponse.isNotEmpty()) {
                    onResponse(bufferByteResponse.copyOf())
                } else {
                    LibLog.log(log, TAG, "NO DEVICE RESPONSE RESPONSE TIMER")
                    onResponse(null, BleException.NoDeviceResponse())
                }
            }
        LibLog.log(log, TAG, "START RESPONSE TIMER")
    }
    private fun stopResponseTimer() {
        disposableResponseTimer?.dispose()
        disposableResponseTimer = null
        LibLog.log(log, TAG, "STOP RESPONSE TIMER")
    }

    /**
     * Clearing isResponseExpected makes onResponse and both timers ignore any event that arrives
     * late for the finished request.
     */
    private fun restoreRW() {
        expectedResponseLength = -1
        bufferByteResponse = byteArrayOf()
        isResponseExpected.set(false)
    }
    /**
     * Only one request runs at a time: a call made while a response is pending returns with no
     * callback. Passing -1 as expectedResponseLength takes whatever arrives before the response
     * timer fires. Every step below runs on an io thread, and a missing connection is reported as
     * a NoDeviceConnected error.
     */
    fun sendRequest(bytes: ByteArray, expectedResponseLength: Int) {
        // if we're expecting a response already return
        if (isResponseExpected.get()) return
        // cancelSendRequest resets the exchange state, so the new request's length and flag have
        // to be set after it, not before.
        cancelSendRequest()
        this.expectedResponseLength = expectedResponseLength
        isResponseExpected.set(true)
        disposableSendRequest = Completable.fromAction {
            // Thrown inside the action, so it goes through the error path below and ends as an
            // onResponseError call.
            if (connectionState != BleConnectionState.CONNECTED) throw BleException.NoDeviceConnected()
            // set connection High priority
            setConnectionPriority(ConnectionPriority.HIGH)
            // start Request timer
            startRequestTimer()
            // send request
            write(bytes)
            // stop Request timer
            stopRequestTimer()
            // start Response timer
            startResponseTimer()
            // set connection balanced priority
            setConnectionPriority(ConnectionPriority.BALANCED)
        }.onErrorResumeNext {
            stopRequestTimer()
            stopResponseTimer()
            setConnectionPriority(ConnectionPriority.BALANCED)
            Completable.error(it)
        }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(SendRequestCompleteAction, Consumer<Throwable> {
            // Runs on the main thread and reports the error only if the request is still pending,
            // then resets writeNext.
            onResponse(null, it)
            writeNext.set(true)
        })
    }
    /**
     * Completion only means that the write finished; the response or its timeout arrives
     * separately through onBytesReceived and the timers.
     */
    private val SendRequestCompleteAction = Action {
        // nothing to do here, the response is delivered through the characteristic callbacks
    }
    /**
     * Ends the current request without any observer callback. Setting writeNext to true releases a
     * write loop waiting on a chunk, and restoreRW clears the isResponseExpected flag that write
     * checks after each chunk.
     */
    fun cancelSendRequest() {
        stopRequestTimer()
        stopResponseTimer()
        disposableSendRequest?.dispose()
        writeNext.set(true)
        restoreRW()
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Write method
    // ///////////////////////////////////////////////////////////////////////////
    private fun write(bytes: ByteArray) {
        val list: MutableList<ByteArray> = mutableListOf()
        LibLog.log(log, TAG, "Writing hex ${BytesUtils.getBytesAsHexString(bytes)}")
        var toByte: Int
        var fromByte = 0
        while (bytes.size > fromByte) {
            // With 45 bytes and a chunk size of 20, the chunks are 0..20, 20..40 and 40..45, that
            // is 20, 20 and 5 bytes.
            toByte = minOf(bytes.size, fromByte + maxBatchSize)
            list.add(bytes.copyOfRange(fromByte, toByte))
            fromByte = toByte
        }
        val t1 = System.currentTimeMillis()
        for (i in list.indices) {
            writeNext.set(false)
            gattCharacteristic!!.value = list[i]
            if (!bluetoothGatt!!.writeCharacteristic(gattCharacteristic)) throw BleException.WriteOperation()
            // wait until the gatt callback confirms the chunk was written
            while (!writeNext.get()){
            }
            // Stops sending the remaining chunks once the request has been answered, has timed out
            // or was cancelled.
            if (!isResponseExpected.get()) return
        }
        val t2 = System.currentTimeMillis() - t1
        LibLog.log(log, TAG, "written in $t2 milliseconds")
    }

    // ///////////////////////////////////////////////////////////////////////////
    // internal methods
    // ///////////////////////////////////////////////////////////////////////////
    internal fun changeConnectionState(newState: BleConnectionState) {
        if (connectionState != newState) {
            connectionState = newState
            bleConnectionStateObserver?.onConnectionStateChange(connectionState)
            if (connectionState == BleConnectionState.DISCOVERING_SERVICES) {
                bluetoothGatt?.discoverServices()
            } else if (connectionState == BleConnectionState.DISCOVERED_SERVICES) {
                onDeviceDiscoverdServices()
            } else if (connectionState == BleConnectionState.DISCONNECTED ||
                connectionState == BleConnectionState.CONNECTION_LOST ||
                connectionState == BleConnectionState.CONNECTION_FAILED) {
                onDeviceDisconnected()
            }

        }
    }
    /**
     * A missing service, characteristic or descriptor makes a !! or a call fail, and the catch
     * turns that into CONNECTION_FAILED. CONNECTED is set once the descriptor write has been
     * accepted, without waiting for it to complete.
     */
    private fun onDeviceDiscoverdServices() {
        try {
            gattService = bluetoothGatt!!.getService(SERVICE_UUID)
            gattCharacteristic = gattService!!.getCharacteristic(CHARACTERISTIC_UUID)
            if (!bluetoothGatt!!.setCharacteristicNotification(gattCharacteristic, true)) {
                changeConnectionState(BleConnectionState.CONNECTION_FAILED)
                return
            }
            val descriptor = gattCharacteristic!!.getDescriptor(DESCRIPTOR_UUID)
            // Enables indications on the peer, matching the local setCharacteristicNotification
            // call above.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
            if (!bluetoothGatt!!.writeDescriptor(descriptor)) {
                changeConnectionState(BleConnectionState.CONNECTION_FAILED)
                return
            }
            // Starts the new connection with an empty exchange state and a released write loop.
            restoreRW()
            writeNext.set(true)
            changeConnectionState(BleConnectionState.CONNECTED)
        } catch (e: Exception) {
            changeConnectionState(BleConnectionState.CONNECTION_FAILED)
        }
    }
    /**
     * A request still pending is dropped here without any call to the response observer.
     */
    private fun onDeviceDisconnected() {
        dismissServices()
        stopRequestTimer()
        stopResponseTimer()
        restoreRW()
        writeNext.set(true)
    }

    private fun getBluetoothState(int: Int): BluetoothState {
        return when(int) {
            BluetoothAdapter.STATE_ON -> { BluetoothState.ON
            }
            BluetoothAdapter.STATE_OFF -> { BluetoothState.OFF }
            else -> { BluetoothState.OFF }
        }
    }

    /**
     * STATE_CONNECTED maps to DISCOVERING_SERVICES, which makes changeConnectionState start
     * discoverServices. Any other value, such as STATE_DISCONNECTING, keeps the current state, so
     * that change is ignored.
     */
    internal fun getBleConnectionState(bleState: Int, currentConnectionState: BleConnectionState): BleConnectionState {
        var connectionState: BleConnectionState =currentConnectionState
        when(bleState) {
            BluetoothProfile.STATE_CONNECTING -> { connectionState = BleConnectionState.CONNECTING }
            BluetoothProfile.STATE_DISCONNECTED -> { connectionState = BleConnectionState.DISCONNECTED }
            BluetoothProfile.STATE_CONNECTED -> { connectionState = BleConnectionState.DISCOVERING_SERVICES }
        }
        return connectionState
    }

    internal fun onCharacteristicReadOrChange(gattCharacteristic: BluetoothGattCharacteristic, value: ByteArray?) {
        LibLog.log(log, TAG, "onCharacteristicRead ${BytesUtils.getBytesAsHexString(value ?: byteArrayOf())}")
        // Bytes from any other characteristic are only logged; bytes from this one must be
        // non-null.
        if (gattCharacteristic.uuid == CHARACTERISTIC_UUID) {
            onBytesReceived(value!!)
        }
    }
    /**
     * Appends each fragment to the buffer. For example, with 8 bytes expected, fragments of 5 and
     * 3 reach exactly 8 and are delivered. Fragments of 5 and 5 give 10, never match, and end in
     * NoDeviceResponse when the response timer fires. Bytes arriving with no request pending still
     * build up until the next request's restoreRW clears them.
     */
    private fun onBytesReceived(byteArray: ByteArray) {
        stopRequestTimer()
        stopResponseTimer()
        val byteRead = byteArray.copyOf()
        val byteBuffer = ByteBuffer.allocate(bufferByteResponse.size + byteRead.size)
        val temp = bufferByteResponse.copyOf()
        byteBuffer.put(temp)
        byteBuffer.put(byteRead)
        bufferByteResponse = byteBuffer.array()
        LibLog.log(log, TAG, "onBytesReceived ${BytesUtils.getBytesAsHexString(byteArray)}")
        // check if we received the expected response length
        if (bufferByteResponse.size == expectedResponseLength) {
            LibLog.log(log, TAG, "response received\n${BytesUtils.getBytesAsHexStringFormatted(bufferByteResponse)}")
            onResponse(bufferByteResponse.copyOf())
        } else {
            startResponseTimer()
        }
    }

    /**
     * Delivers only while a request is pending, with an error taking precedence over bytes, and
     * then resets the exchange state so that later events are ignored.
     */
    internal fun onResponse(bytes: ByteArray? = null, error: Throwable? = null) {
        if (!isResponseExpected.get()) return
        when {
            error != null -> { bleResponseObserver?.onResponseError(error) }
            bytes != null -> { bleResponseObserver?.onResponseSuccess(bytes) }
            else -> { bleResponseObserver?.onResponseError(Exception("")) }
        }
        restoreRW()
    }

}
