/*
 * Thin view model that forwards the main screen's BLE queries and commands to the injected
 * BleManager and owns a CompositeDisposable that it disposes when cleared.
 */
package com.lanvirio.bms.ui.main

import androidx.lifecycle.ViewModel
import eu.talvazo.blelibrary.BleManager
import io.reactivex.disposables.CompositeDisposable

class MainViewModel(
    val bleManager: BleManager,
    val compositeDisposable: CompositeDisposable
) : ViewModel() {

    fun setupBle() {
        bleManager.startObserveState()
    }

    fun isPermissionGranted() = bleManager.isLocationPermissionGranted()

    fun isBluetoothEnabled() = bleManager.isBluetoothEnabled()

    fun updateLeScanner() {
        bleManager.updateLeScanner()
    }

    override fun onCleared() {
        // A disposed CompositeDisposable disposes anything added later, so it cannot be reused
        // after this.
        disposeCompositeDisposable()
        super.onCleared()
    }

    fun disposeCompositeDisposable() {
        compositeDisposable.dispose()
    }
}
