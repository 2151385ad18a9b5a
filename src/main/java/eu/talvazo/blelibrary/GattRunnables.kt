package eu.talvazo.blelibrary

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * Gatt callbacks reposted to the main looper, beside ScanResultRunnable. A characteristic's value
 * is copied when the callback arrives: later notifications and writes reuse the same object.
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
    private val value: ByteArray? = characteristic.value?.copyOf()
    override fun run() = manager.onCharacteristicReadOrChange(characteristic, value)
}

internal class CharacteristicReadRunnable(private val manager: BleManager, private val characteristic: BluetoothGattCharacteristic) : Runnable {
    private val value: ByteArray? = characteristic.value?.copyOf()
    override fun run() = manager.onCharacteristicReadOrChange(characteristic, value)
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
