package com.lanvirio.bms.ui.scan

import android.bluetooth.BluetoothDevice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lanvirio.bms.data.model.ScanDevice

import eu.talvazo.blelibrary.BleManager

/**
 * Holds the devices found by the current scan, one ScanDevice per address.
 */
class ScanDevicesViewModel(
    val bleManager: BleManager
) : ViewModel() {

    //region SCAN
    private val devices = MutableLiveData<List<ScanDevice>>(listOf())
    private val scanState = MutableLiveData<BleManager.BleDiscoveryState>()

    fun observeDevices(): LiveData<List<ScanDevice>> {
        return devices
    }
    fun observeScanState(): LiveData<BleManager.BleDiscoveryState> {
        return scanState
    }

    private val scanCallback = object : BleManager.BleScanCallback {
        override fun onScanStateChange(state: BleManager.BleDiscoveryState) {
            scanState.value = state
        }

        override fun onScanResult(device: BluetoothDevice, rssi: Int) {
            // A repeat sighting updates its row instead of adding one.
            val list = devices.value.orEmpty().toMutableList()
            val found = ScanDevice(device, rssi, System.currentTimeMillis())
            val index = list.indexOfFirst { it.device.address == device.address }
            if (index == -1) list.add(found) else list[index] = found
            devices.value = list
        }
    }
    //endregion

    /**
     * A new scan starts from an empty list and stops by itself after timerMillis.
     */
    fun startScan(timerMillis: Long) {
        devices.value = listOf()
        bleManager.addObserverBleScan(scanCallback)
        bleManager.startDiscovering(timerMillis)
    }

    fun stopScan() {
        bleManager.stopDiscovering()
        bleManager.removeObserverBleScan()
    }

    override fun onCleared() {
        stopScan()
        super.onCleared()
    }
}
