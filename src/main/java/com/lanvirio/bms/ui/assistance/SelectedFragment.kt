package com.lanvirio.bms.ui.assistance

/**
 * Remote support screen to show. The view model starts on CONNECT.
 */
enum class SelectedFragment {
    CONNECT,
    ASSISTANCE
}
