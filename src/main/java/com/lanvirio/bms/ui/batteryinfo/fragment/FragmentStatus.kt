/*
 * Lists the alarm rows in an AlarmAdapter, relying on BmsListFragment for the layout and for the
 * fallback misure. The adapter starts empty, and the host fills it by calling updateViewStatus
 * after onFragmentStatusReady and on every new result.
 */
package com.lanvirio.bms.ui.batteryinfo.fragment

import android.content.Context

import com.lanvirio.bms.ui.adapters.AlarmAdapter

import eu.talvazo.blelibrary.bms.Misure

/**
 * Lists the alarms in the vendor's order. The host activity must implement FragmentStatusListener.
 */
class FragmentStatus : BmsListFragment<AlarmAdapter>() {

    private var listener: FragmentStatusListener? = null

    interface FragmentStatusListener {
        fun onFragmentStatusReady()
        fun onFragmentStatusDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is FragmentStatusListener) throw IllegalStateException("Should implement FragmentStatusListener")
        listener = context
    }

    override fun createAdapter() = AlarmAdapter(requireActivity()).apply { setList(ArrayList()) }

    override fun onReady() {
        listener?.onFragmentStatusReady()
    }

    override fun onDestroy() {
        listener?.onFragmentStatusDestroy()
        super.onDestroy()
    }

    /**
     * The order list is read from resources on each update and passed to estraiAllarmiOrdinati;
     * the adapter's whole list is then replaced.
     */
    fun updateViewStatus() = showList { misure ->
        adapter.setList(misure.estraiAllarmiOrdinati(requireContext(), Misure.getOrderListAllarmiLanvirio(requireContext())))
    }
}
