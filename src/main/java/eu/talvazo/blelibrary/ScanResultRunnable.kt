/*
 * Runs on the main looper for each scan result. A null result is dropped, and a device whose
 * address is not yet in the manager's devicesList is added once. Every result, new or repeated, is
 * passed to the scan observer with its RSSI.
 */
package eu.talvazo.blelibrary

import android.bluetooth.le.ScanResult

import eu.talvazo.blelibrary.utils.LibLog

internal class ScanResultRunnable(private val manager: BleManager, private val result: ScanResult?): Runnable {
    override fun run() {
        result ?: return
        val item = manager.devicesList.firstOrNull { it.address == result.device.address }
        if (item == null) {
            LibLog.log(manager.log, manager.TAG, "device found: ${result.device.address} - rssi: ${result.rssi}")
            manager.devicesList.add(result.device)
            manager.bleScanCallback?.onScanResult(result.device, result.rssi)
        } else {
            LibLog.log(manager.log, manager.TAG, "device updated: ${result.device.address} - rssi: ${result.rssi}")
            manager.bleScanCallback?.onScanResult(result.device, result.rssi)
        }
    }
}
