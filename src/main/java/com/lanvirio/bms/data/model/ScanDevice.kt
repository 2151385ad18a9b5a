/*
 * Pairs a Bluetooth device with mutable rssi and lastTimeSeen values.
 */
package com.lanvirio.bms.data.model

import android.bluetooth.BluetoothDevice

data class ScanDevice(
    val device: BluetoothDevice,
    var rssi: Int,
    var lastTimeSeen: Long
)
