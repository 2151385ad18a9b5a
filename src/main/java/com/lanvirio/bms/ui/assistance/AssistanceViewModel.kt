/*
 * Bridges the shared BleManager to LiveData for the remote support screens. The BLE callback
 * converts each library connection state through BleConnectionUi.convertState into
 * connectionState, while currentFragment and a plain flag record which screen to show. setupBle
 * registers the callback and onCleared removes it, so the two bracket the view model's life.
 */
package com.lanvirio.bms.ui.assistance

import android.bluetooth.BluetoothDevice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lanvirio.bms.ui.base.BleConnectionUi

import eu.talvazo.blelibrary.BleManager

/**
 * Holds the BLE connection and the screen shown for remote support.
 */
class AssistanceViewModel(
    val bleManager: BleManager
) : ViewModel() {

    private val currentFragment = MutableLiveData(SelectedFragment.CONNECT)
    /**
     * Plain field, not LiveData: the activity reads it once when a connection completes.
     */
    private var assistanceSelected = false

    //region NAVIGATION
    fun goToFragment(selectedFragment: SelectedFragment) {
        currentFragment.value = selectedFragment
    }
    fun observeCurrentFragment(): LiveData<SelectedFragment> {
        return currentFragment
    }
    fun setAssistanceSelected(selected: Boolean) {
        assistanceSelected = selected
    }
    fun isAssistanceSelected() = assistanceSelected
    //endregion



    //region BLE
    private val connectionState = MutableLiveData(BleConnectionUi.State.NONE)

    fun observeConnectionState(): LiveData<BleConnectionUi.State> {
        return connectionState
    }

    private val bleCallback = object : BleManager.BleConnectionStateCallback {
        override fun onConnectionStateChange(state: BleManager.BleConnectionState) {
            // setValue throws off the main thread, so this relies on BleManager calling back on
            // it.
            connectionState.value = BleConnectionUi.convertState(state)
        }
    }

    fun setupBle() {
        bleManager.addObserverBleConnectionState(bleCallback)
        bleManager.startObserveState()
    }

    fun isConnected() = bleManager.isConnected()

    fun getConnectedDevice(): BluetoothDevice? = bleManager.getConnectedDevice()

    fun connectToDevice(mac: String) {
        bleManager.connectToDevice(mac)
    }

    fun disconnectFromDevice() {
        bleManager.disconnectFromDevice()
    }
    //endregion



    //region UTILS
    override fun onCleared() {
        // BleManager is a singleton, so a callback left registered would keep writing into this
        // cleared view model.
        bleManager.removeObserverBleConnectionState()
        bleManager.stopObserveState()
        super.onCleared()
    }
    //endregion
}
