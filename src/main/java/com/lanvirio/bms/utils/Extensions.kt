/*
 * Extension helpers that format a timestamp and make a view open a web address when tapped.
 */
package com.lanvirio.bms.utils

import android.content.Intent
import android.net.Uri
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.formatDate(): String {
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
    val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.ITALY)
    // Produces yyyy-MM-dd, a literal T, then HH:mm:ss in the default time zone, with no offset.
    return dateFormatter.format(this) + "T" + timeFormatter.format(this)
}

fun View.openBrowserOnClick(url: String) {
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, uri)
    this.setOnClickListener {
        // The intent is built once; if no app can handle it, the tap does nothing.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }
}
