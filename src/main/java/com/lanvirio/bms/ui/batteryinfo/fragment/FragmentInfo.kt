/*
 * Lists the BMS information rows from estraiInfoBms in a GenericAdapter, relying on
 * BmsListFragment for the layout, the adapter setup and the fallback to the base misure. The
 * adapter starts empty and is filled when the host answers onFragmentInfoReady by calling
 * updateViewInfo.
 */
package com.lanvirio.bms.ui.batteryinfo.fragment

import android.content.Context

import com.lanvirio.bms.ui.adapters.GenericAdapter

/**
 * Lists the BMS's information. The host activity must implement FragmentInfoListener.
 */
class FragmentInfo : BmsListFragment<GenericAdapter>() {

    private var listener: FragmentInfoListener? = null

    interface FragmentInfoListener {
        fun onFragmentInfoReady()
        fun onFragmentInfoDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is FragmentInfoListener) throw IllegalStateException("Should implement FragmentInfoListener")
        listener = context
    }

    override fun createAdapter() = GenericAdapter(requireActivity()).apply { setList(ArrayList()) }

    override fun onReady() {
        listener?.onFragmentInfoReady()
    }

    override fun onDestroy() {
        listener?.onFragmentInfoDestroy()
        super.onDestroy()
    }

    /**
     * Replaces the adapter's whole list on each call; the base class posts the change
     * notification.
     */
    fun updateViewInfo() = showList { misure ->
        adapter.setList(misure.estraiInfoBms(requireContext()))
    }
}
