/*
 * Manages the saved codes for the battery flow. CodesViewModel holds the list as LiveData, and on
 * each emission the adapter gets a fresh copy and is redrawn. Tapping a row finishes with its
 * index; the delete button and a swipe both go through deleteCodes. Adding opens a password dialog
 * prefilled with the device name and shows a snackbar when the view model rejects the passwords.
 */
package com.lanvirio.bms.ui.codes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvirio.bms.R
import com.lanvirio.bms.ui.adapters.CodesAdapter
import com.lanvirio.bms.ui.base.BaseActivity
import com.lanvirio.bms.utils.EXTRA_CODES_INDEX
import com.lanvirio.bms.utils.EXTRA_DEVICE_NAME
import com.lanvirio.bms.widgets.Dialogs

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Lists the saved codes and returns the tapped one's index as EXTRA_CODES_INDEX. New codes are
 * named after the device given as EXTRA_DEVICE_NAME unless the user renames them.
 */
class CodesActivity : BaseActivity() {
    val viewModel by viewModel<CodesViewModel>()

    private lateinit var adapter: CodesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_codes)

        adapter = CodesAdapter(this)
        // Starts empty; the observer below fills it at once, since the view model's LiveData
        // already holds the stored list.
        adapter.list = mutableListOf()
        adapter.setItemClickListener { index, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CODES_INDEX, index))
            finish()
        }
        adapter.setDeleteClickListener { index -> viewModel.deleteCodes(index) }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_codes)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // A swipe deletes through the same view model call as the delete button.
        ItemTouchHelper(CodesAdapter.SwipeToDeleteCallback(adapter) { index -> viewModel.deleteCodes(index) })
            .attachToRecyclerView(recyclerView)

        findViewById<Button>(R.id.button_add_code).setOnClickListener {
            // A missing device name gives an empty default name.
            Dialogs.showDialogSetPassword(this, intent.getStringExtra(EXTRA_DEVICE_NAME) ?: "") { name, password1, password2 ->
                if (!viewModel.addCodes(name, password1, password2)) {
                    showSnackbarMessage(R.string.message_invalid_password)
                }
            }
        }

        viewModel.observeCodes().observe(this) { list ->
            adapter.list = list.toMutableList()
            adapter.notifyDataSetChanged()
        }
    }
}
