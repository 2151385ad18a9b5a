/*
 * A named device with two codes; @Keep preserves its fields for Gson.
 */
package com.lanvirio.bms.data.model

import androidx.annotation.Keep

@Keep
class DeviceCodes(
    val name: String,
    val code1: Int,
    val code2: Int
)
