/*
 * Builds and immediately shows three AlertDialogs and hands the user's choice back through
 * callbacks rather than return values. The dialogs are not kept, so callers cannot dismiss them
 * from code; each closes through its own buttons.
 */
package com.lanvirio.bms.widgets

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.lanvirio.bms.R

object Dialogs {

    // *** Dialog change transport ***
    fun showDialogChangeTransport(context: Context, message: String, onPositive: () -> Unit) {
        // The positive button only invokes the callback and relies on the dialog closing by
        // default after a button click; the neutral button just dismisses.
        val builder = AlertDialog.Builder(context)
        builder
                .setMessage(message)
                .setPositiveButton(context.resources.getString(R.string.dialog_button_continua)) { _, _ ->
                    onPositive.invoke()
                }
                .setNeutralButton(context.resources.getString(R.string.dialog_button_annulla)) { dialogInterface, i ->
                dialogInterface.dismiss()
            }

        builder.show()
    }

    // *** Dialog Set Password ***
    fun showDialogSetPassword(activity: AppCompatActivity, defaultDeviceName: String, onSaveClick: (deviceName: String, password1: String, password2: String) -> Unit) {
        val context = activity
        val builder = AlertDialog.Builder(context)

        val inflater = LayoutInflater.from(context)
        // Inflated with no parent because the view is handed to the dialog through setView.
        val view = inflater.inflate(R.layout.dialog_device_password, null)

        val deviceName = view.findViewById<EditText>(R.id.edit_text_device_name)
        val password1 = view.findViewById<EditText>(R.id.edit_text_password_1)
        val password2 = view.findViewById<EditText>(R.id.edit_text_password_2)

        deviceName.setText(defaultDeviceName)

        builder.setTitle(activity.resources.getString(R.string.label_dialog_code_title))
                .setView(view)
                .setPositiveButton(activity.resources.getString(R.string.dialog_button_salva)
                ) { dialog, _ ->
                    onSaveClick.invoke(deviceName.text.toString(), password1.text.toString(), password2.text.toString())
                    // The fields are read when Save is pressed and passed raw: matching the two
                    // passwords or rejecting empty text is left to onSaveClick, and the dialog
                    // closes whatever the callback decides.
                    dialog.dismiss()
                }
                .setNegativeButton(activity.resources.getString(R.string.dialog_button_annulla)
                ) { dialog, _ -> dialog.dismiss() }

        builder.show()
    }

    // *** Dialog without Fragments ***
    fun showDialogEnableGps(context: Context, message: String, onPositive: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder
                .setTitle(R.string.dialog_title_alert)
                .setMessage(message)
                .setPositiveButton(context.resources.getString(R.string.dialog_button_si)) { dialogInterface, _ ->
                    onPositive.invoke()
                    // The callback runs first and then the dialog closes; the No button only
                    // closes it.
                    dialogInterface.dismiss()
                }
                .setNeutralButton(context.resources.getString(R.string.dialog_button_no)) { dialogInterface, i ->
                    dialogInterface.dismiss()
                }

        builder.show()
    }
}
