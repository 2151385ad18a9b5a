package eu.talvazo.blelibrary

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * Gatt callbacks reposted to the main looper, beside ScanResultRunnable.
 */
internal class ServicesDiscoveredRunnable(private val manager: BleManager, private val status: Int) : Runnable {
    override fun run() {
        manager.changeConnectionState(
            if (status == BluetoothGatt.GATT_SUCCESS) BleManager.BleConnectionState.DISCOVERED_SERVICES
            else BleManager.BleConnectionState.CONNECTION_FAILED
        )
    }
}

internal class CharacteristicChangedRunnable(private val manager: BleManager, private val characteristic: BluetoothGattCharacteristic) : Runnable {
    override fun run() = manager.onCharacteristicReadOrChange(characteristic)
}

internal class CharacteristicReadRunnable(private val manager: BleManager, private val characteristic: BluetoothGattCharacteristic) : Runnable {
    override fun run() = manager.onCharacteristicReadOrChange(characteristic)
}

/**
 * A refused write: the pending request fails with WriteOperation and the write loop is released.
 */
internal class CharacteristicWriteRunnable(private val manager: BleManager) : Runnable {
    override fun run() {
        manager.onResponse(null, BleException.WriteOperation())
        manager.writeNext.set(true)
    }
}
