/*
 * Lists the communication states the battery screen can show, set by the ViewModel.
 */
package com.lanvirio.bms.ui.batteryinfo

enum class CommStatus {
    NONE,
    NO_COMMUNICATION,
    SYSTEM_ON,
    END_CHARGE,
    CHARGING
}
