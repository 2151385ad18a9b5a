/*
 * Stores a list of named device code pairs as one JSON string in preferences, and turns entered
 * passwords into customer codes through two code tables. Each list change reads the whole list,
 * edits it in memory and writes the full list back.
 */
package com.lanvirio.bms.data

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvirio.bms.data.model.DeviceCodes
import com.lanvirio.bms.data.preferences.AppPreferencesManager

import eu.talvazo.blelibrarycodici.v1.CodiciClientiV1
import eu.talvazo.blelibrarycodici.v2.CodiciClientiV2

class DataManager(
    val context: Context,
    val preferences: AppPreferencesManager
) {

    private val codiciClientiV1: CodiciClientiV1 = CodiciClientiV1()
    private val codiciClientiV2: CodiciClientiV2 = CodiciClientiV2()

    fun getDevicesCodes(): MutableList<DeviceCodes> {
        val listType = object : TypeToken<MutableList<DeviceCodes>>() {}.type
        // The preferences default of "[]" parses to an empty mutable list, so callers can add to
        // it without a null check.
        return Gson().fromJson(preferences.devicesCodes, listType)
    }

    fun setDevicesCodes(list: List<DeviceCodes>) {
        val json = Gson().toJson(list.toMutableList())
        preferences.devicesCodes = json
    }

    fun addDeviceCodes(element: DeviceCodes) {
        getDevicesCodes().let { list ->
            list.add(element)
            setDevicesCodes(list)
        }
    }

    fun getDeviceCodes(index: Int): DeviceCodes? {
        return getDevicesCodes().getOrNull(index)
    }

    fun getCodiceCliente(password: String): Int {
        // A non-numeric password becomes -1, but the string length alone picks the table. For
        // example, "123456" goes to V1, "1234567" goes to V2, and any other length returns -1
        // without a lookup.
        val passwordInt: Int = password.toIntOrNull() ?: -1
        return when (password.length) {
            6 -> codiciClientiV1.getCodice(passwordInt)
            7 -> codiciClientiV2.getCodice(passwordInt)
            else -> -1
        }
    }

    fun getCodeV1(password: Int): Int {
        return codiciClientiV1.getCodice(password)
    }

    fun getCodeV2(password: Int): Int {
        return codiciClientiV2.getCodice(password)
    }


}
