package eu.talvazo.blelibrary.utils

import android.util.Log

/**
 * Library logging, written only when the caller's show flag is on.
 */
internal object LibLog {
    fun log(show: Boolean, tag: String, message: String) {
        if (show) Log.d(tag, message)
    }
}
