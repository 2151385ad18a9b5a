/*
 * Holds the battery screen's BLE and BMS state and exposes it as LiveData for navigation,
 * connection state, download results and transport-flag results. setupBms registers the connection
 * callback, starts state observation and creates bmsManager; until then every BMS call is a
 * null-safe no-op. BMS responses arrive through bmsResponseCallback, which stores the latest
 * misure and derives communicationStatus before emitting, while any connection state change clears
 * both. clearBms undoes what setupBms set up.
 */
package com.lanvirio.bms.ui.batteryinfo

import android.bluetooth.BluetoothDevice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lanvirio.bms.data.DataManager
import com.lanvirio.bms.data.viewmodel.Result
import com.lanvirio.bms.ui.base.BleConnectionUi

import eu.talvazo.blelibrary.BleManager
import eu.talvazo.blelibrary.bms.BmsManager
import eu.talvazo.blelibrary.bms.BmsOperation
import eu.talvazo.blelibrary.bms.BmsProtocol
import eu.talvazo.blelibrary.bms.Misure
import eu.talvazo.blelibrary.utils.BytesUtils

import io.reactivex.disposables.CompositeDisposable

class BatteryInfoViewModel(
    val bleManager: BleManager,
    val dataManager: DataManager,
    val compositeDisposable: CompositeDisposable
) : ViewModel() {

    private val TAG = "BLE_BMS_VM"
    /**
     * Set to GENERAL in init, so getCurrentFragment returns a value from construction on even
     * though its type is nullable.
     */
    private val currentFragment = MutableLiveData<SelectedFragment>()

    init {
        currentFragment.value = SelectedFragment.GENERAL
    }



    //region COMMUNICATION STATUS
    private var bmsManager: BmsManager? = null
    /**
     * Latest downloaded measurements. It is null before the first download, after a download error
     * and after any connection state change; canChangeTransport depends on it.
     */
    var misure: Misure? = null
    /**
     * A plain field rather than LiveData, so observers should read it when bmsDownloadData or
     * connectionState emits, since both paths update it first.
     */
    var communicationStatus = CommStatus.NONE
    //endregion



    //region NAVIGATION
    fun getCurrentFragment(): SelectedFragment? {
        return currentFragment.value
    }
    fun goToFragment(selectedFragment: SelectedFragment) {
        currentFragment.value = selectedFragment
    }
    fun observeCurrentFragment(): LiveData<SelectedFragment> {
        return currentFragment
    }
    //endregion



    //region BLE
    private val connectionState = MutableLiveData<BleConnectionUi.State>()

    init {
        connectionState.value = BleConnectionUi.State.NONE
    }

    fun observeConnectionState(): LiveData<BleConnectionUi.State> {
        return connectionState
    }

    private val bleCallback = object : BleManager.BleConnectionStateCallback {
        override fun onConnectionStateChange(state: BleManager.BleConnectionState) {
            // Every state change, reconnections included, drops earlier readings so stale data is
            // not shown for a new link.
            communicationStatus = CommStatus.NONE
            misure = null
            connectionState.value = BleConnectionUi.convertState(state)
        }
    }
    //endregion



    //region BMS
    private val bmsDownloadData = MutableLiveData<Result<Unit>>()
    private val bmsChangeTransport = MutableLiveData<Result<Boolean>>()

    fun observeBmsDownloadData(): LiveData<Result<Unit>> {
        return bmsDownloadData
    }
    fun observeBmsChangeTransport(): LiveData<Result<Boolean>> {
        return bmsChangeTransport
    }

    private val bmsResponseCallback = object : BmsManager.BmsResponseCallback {
        override fun onBmsResponseDownloadSuccess(misure: Misure) {
            // Example: stat_charg 0 gives SYSTEM_ON whatever end_charg is; stat_charg 1 with
            // end_charg 1 gives END_CHARGE; stat_charg 1 with end_charg 0 gives CHARGING.
            if (misure.stat_charg == 0) {
                communicationStatus = CommStatus.SYSTEM_ON
            } else if (misure.end_charg == 1) {
                communicationStatus = CommStatus.END_CHARGE
            } else {
                communicationStatus = CommStatus.CHARGING
            }
            // Stored before the success value is emitted so observers reading misure on emission
            // see the new data; setting LiveData.value requires these callbacks to run on the main
            // thread.
            this@BatteryInfoViewModel.misure = misure
            bmsDownloadData.value = Result.success(Unit)
        }

        override fun onBmsResponseDownloadError(error: Throwable) {
            communicationStatus = CommStatus.NO_COMMUNICATION
            misure = null
            bmsDownloadData.value = Result.error(error)
        }

        override fun onBmsChangeTransportSuccess(isActive: Boolean) {
            // Keeps the cached flag in step with the device; when misure is null only the result
            // is emitted.
            misure?.flg_conc = if (isActive) 1 else 0
            bmsChangeTransport.value = Result.success(isActive)
        }

        override fun onBmsChangeTransportError(error: Throwable) {
            bmsChangeTransport.value = Result.error(error)
        }
    }
    //endregion



    fun setupBms() {
        // The observer is registered before observation starts so no state change is missed, and
        // bmsManager exists only from here on.
        bleManager.addObserverBleConnectionState(bleCallback)
        bleManager.startObserveState()
        bmsManager = BmsManager.getBmsManagerLanvirio(bleManager, bmsResponseCallback)
    }

    fun setBmsCodes(index: Int) {
        // -1 writes 0 to both station codes and the slave code.
        if (index == -1) {
            setBmsCodes(0, 0, 0)
            return
        }

        // A null entry from dataManager falls back to 0 for both codes, and the slave code takes
        // its default of 0.
        var deviceCodes = dataManager.getDeviceCodes(index)
        val codeLv1 = deviceCodes?.code1 ?: 0
        val codeLv2 = deviceCodes?.code2 ?: 0

        setBmsCodes(codeLv1, codeLv2)
    }

    fun setBmsCodes(codeLv1: Int, codeLv2: Int, slave: Int = 0) {
        // Null-safe: before setupBms these codes are not stored anywhere.
        bmsManager?.indirizzoStazioneLv1 = codeLv1
        bmsManager?.indirizzoStazioneLv2 = codeLv2
        bmsManager?.indirizzoSlave = slave
    }

    fun clearBms() {
        // Reverses setupBms: closes the manager, detaches the callback, then stops discovery and
        // state observation.
        bmsManager?.close()
        bleManager.removeObserverBleConnectionState()
        bleManager.stopDiscovering()
        bleManager.stopObserveState()
    }



    fun isPermissionGranted() = bleManager.isLocationPermissionGranted()

    fun isBluetoothEnabled() = bleManager.isBluetoothEnabled()

    fun isConnected() = bleManager.isConnected()

    fun getConnectedDevice(): BluetoothDevice? = bleManager.getConnectedDevice()

    fun connectToDevice(mac: String) {
        bleManager.connectToDevice(mac)
    }

    fun disconnectFromDevice() {
        bmsManager?.close()
        bleManager.disconnectFromDevice()
    }

    fun sendRequestStato() {
        // Results come back asynchronously through bmsResponseCallback into bmsDownloadData.
        bmsManager?.start()
    }



    fun canChangeTransport(): Boolean {
        return misure != null
    }

    fun changeTransport() {
        // Requires a successful download since the last connection change or error; the outcome
        // arrives on bmsChangeTransport.
        if (!canChangeTransport()) return
        bmsManager?.changeTransportFlag()
    }


    //region UTILS
    override fun onCleared() {
        // Disposing here ends all subscriptions held by the shared CompositeDisposable; with
        // RxJava, anything added to it after disposal is disposed at once.
        compositeDisposable.dispose()
        super.onCleared()
    }

    fun disposeCompositeDisposable() {
        compositeDisposable.dispose()
    }

    /**
     * Builds a Misure from a fixed response frame by running it through
     * BmsOperation.getResponseMisure with a station code set on the operation.
     */
    private fun misureTest(): Misure {
        //esegui manualmente il test con i exisiti valori

        val opp = BmsOperation(BmsProtocol.Protocol.PROTOCOL_1, BmsOperation.Type.DOWNLOAD, ByteArray(0), 105, BytesUtils.hexStringToByteArray(
            "69 21 C8 77 FA 31 00 15 00 17 F8 4B 00 00 0C 96 0C 8C 0C 91 0C 8C 0C 8E 0C 93 0C 91 0C 85 0C 8F 0C 8C 0C 8A 0C 8E 0C 86 00 00 00 00 00 00 0C 8D 00 00 00 74 F4 DE 00 4F 00 00 00 00 01 0E 00 00 52 4C 51 F7 00 0D 00 00 00 00 01 32 00 00 00 42 00 00 00 C9 00 01 00 00 00 00 00 00 00 00 00 00 A3 2F 00 10 00 00 00 00 46"
        ))
        opp.indirizzoStazioneLv1 = 0xC7

        return BmsOperation.getResponseMisure(opp)
    }

    /**
     * Same approach as misureTest, with a master/slave response frame and a different station
     * code.
     */
    private fun misureTestMasterSlave(): Misure {
        //esegui manualmente il test con i exisiti valori

        val opp = BmsOperation(BmsProtocol.Protocol.PROTOCOL_1, BmsOperation.Type.DOWNLOAD, ByteArray(0), 105, BytesUtils.hexStringToByteArray(
            "69 21 C8 77 FA 31 00 12 00 13 00 00 83 0B 12 B9 12 B9 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 0C 7B 38 38 00 00 00 00 00 00 00 00 00 00 02 EE 00 00 52 72 A1 7B 00 02 00 00 00 00 00 00 00 00 00 C0 81 09 01 2C 00 01 00 00 00 00 00 00 00 00 00 00 03 BE 00 10 00 00 83 0B 91"
        ))
        opp.indirizzoStazioneLv1 = 0xD8

        return BmsOperation.getResponseMisure(opp)
    }
    //endregion
}
