/*
 * Lists the battery screen pages the ViewModel can navigate between.
 */
package com.lanvirio.bms.ui.batteryinfo

enum class SelectedFragment {
    GENERAL,
    STATUS,
    VOLTAGES,
    INFO,
    DEBUG_FLAGS
}
