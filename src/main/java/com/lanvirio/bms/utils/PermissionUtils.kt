package com.lanvirio.bms.utils

import android.app.AlertDialog
import android.content.pm.PackageManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.lanvirio.bms.R

object PermissionUtils {

    const val REQUEST_CODE_PERMISSION_FINE_LOCATION = 4

    /**
     * Runs onGranted at once when the permission is held. Otherwise the system asks for it, after
     * the rationale when the system says one should be shown; the answer comes back through the
     * activity's onRequestPermissionsResult with requestCode.
     */
    fun requestPermission(activity: AppCompatActivity, rationale: String, permission: String, requestCode: Int, onGranted: () -> Unit) {
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted.invoke()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(activity.resources.getString(R.string.dialog_button_continua)) { _, _ ->
                    ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
                }
                .show()
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        }
    }
}
