/*
 * Shows the cell voltages in a VoltagesAdapter built on BmsListFragment. The adapter starts empty
 * until the host calls updateViewVoltages, either after onFragmentVoltagesReady or on a new
 * result.
 */
package com.lanvirio.bms.ui.batteryinfo.fragment

import android.content.Context

import com.lanvirio.bms.ui.adapters.VoltagesAdapter

/**
 * Lists the highest, lowest and mean cell voltages, then each cell. The host activity must
 * implement FragmentVoltagesListener.
 */
class FragmentVoltages : BmsListFragment<VoltagesAdapter>() {

    private var listener: FragmentVoltagesListener? = null

    interface FragmentVoltagesListener {
        fun onFragmentVoltagesReady()
        fun onFragmentVoltagesDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is FragmentVoltagesListener) throw IllegalStateException("Should implement FragmentVoltagesListener")
        listener = context
    }

    override fun createAdapter() = VoltagesAdapter(requireActivity()).apply { setList(ArrayList()) }

    override fun onReady() {
        listener?.onFragmentVoltagesReady()
    }

    override fun onDestroy() {
        listener?.onFragmentVoltagesDestroy()
        super.onDestroy()
    }

    /**
     * The list is rebuilt from misure on every call and replaces the adapter's contents.
     */
    fun updateViewVoltages() = showList { misure ->
        adapter.setList(misure.estraiValoriCelle(requireContext(), 3))
    }
}
