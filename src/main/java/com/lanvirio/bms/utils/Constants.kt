/*
 * Shared intent extra keys, request codes, timer lengths and a site address; the three request
 * codes differ so that an activity result can be matched to its request.
 */
package com.lanvirio.bms.utils

const val EXTRA_ACTIVITY_CONFIGURATION = "EXTRA_ACTIVITY_CONFIGURATION"
const val EXTRA_CODES_INDEX = "EXTRA_CODES_INDEX"
const val EXTRA_DEVICE_MAC = "EXTRA_DEVICE_MAC"
const val EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME"

const val SCAN_DEVICES_REQUEST_CODE = 2
const val ENABLE_BLUETOOTH_REQUEST_CODE = 1
const val SELECT_CODE_REQUEST_CODE = 3

const val REQUEST_TIMER = 1000L
const val RESPONSE_TIMER = 600L
const val SCAN_TIMER = 20000L

const val WEB_URL_LANVIRIO = "https://www.vendor.example/home/"
