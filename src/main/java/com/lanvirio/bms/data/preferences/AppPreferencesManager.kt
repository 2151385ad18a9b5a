/*
 * Exposes the stored device code list from the default shared preferences as one raw JSON string.
 */
package com.lanvirio.bms.data.preferences

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.preference.PreferenceManager

class AppPreferencesManager(private val context: Context) {

    companion object {
        private const val KEY_DEVICES_CODES = "DEVICES_CODES"
    }

    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * A missing value reads as "[]", an empty JSON list. Writes go through edit, which applies
     * rather than commits.
     */
    var devicesCodes: String
        get() = sharedPreferences.getString(KEY_DEVICES_CODES, "[]") ?: "[]"
        set(value) {
            sharedPreferences.edit { putString(KEY_DEVICES_CODES, value) }
        }

}
