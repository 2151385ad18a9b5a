/*
 * Maps the BLE library's connection states onto a smaller set that UI code shows, hiding the
 * service discovery phases.
 */
package com.lanvirio.bms.ui.base

import eu.talvazo.blelibrary.BleManager.BleConnectionState

object BleConnectionUi {

    /**
     * Mirrors the library states one for one, minus the discovery phases.
     */
    enum class State {
        NONE,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        CONNECTION_FAILED,
        CONNECTION_LOST,
    }

    /**
     * The three setup phases CONNECTING, DISCOVERING_SERVICES and DISCOVERED_SERVICES all map to
     * CONNECTING.
     */
    fun convertState(bleState: BleConnectionState): State {
        // The function must return on every path, so a new library state needs a branch here
        // before this compiles.
        when (bleState) {
            BleConnectionState.NONE -> return State.NONE
            BleConnectionState.CONNECTING -> return State.CONNECTING
            BleConnectionState.DISCOVERING_SERVICES -> return State.CONNECTING
            BleConnectionState.DISCOVERED_SERVICES -> return State.CONNECTING
            BleConnectionState.CONNECTED -> return State.CONNECTED
            BleConnectionState.CONNECTION_FAILED -> return State.CONNECTION_FAILED
            BleConnectionState.DISCONNECTED -> return State.DISCONNECTED
            BleConnectionState.CONNECTION_LOST -> return State.CONNECTION_LOST
        }
    }
}
