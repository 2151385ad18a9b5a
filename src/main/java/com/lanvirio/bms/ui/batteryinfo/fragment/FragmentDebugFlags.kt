/*
 * Shows the debug flags of the shared ViewModel's latest measurements in a RecyclerView. The host
 * activity must implement FragmentDebugFlagListener, which onAttach checks, and it is told when
 * the list is ready and when the fragment is destroyed. The host then calls updateViewFlags to
 * refresh the list, which falls back to Misure.getMisureBase flags when no measurements exist.
 */
package com.lanvirio.bms.ui.batteryinfo.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanvirio.bms.R
import com.lanvirio.bms.ui.adapters.GenericAdapter
import com.lanvirio.bms.ui.base.BaseFragment
import com.lanvirio.bms.ui.batteryinfo.BatteryInfoViewModel

import eu.talvazo.blelibrary.bms.BmsElement
import eu.talvazo.blelibrary.bms.Misure

import kotlinx.android.synthetic.main.fragment_debug_flags.*

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FragmentDebugFlags : BaseFragment() {

    private val activityViewModel: BatteryInfoViewModel by sharedViewModel()
    private lateinit var root: View

    // listen for events coming from this fragment //
    private var listener: FragmentDebugFlagListener? = null

    interface FragmentDebugFlagListener {
        fun onFragmentDebugFlagsReady()
        fun onFragmentDebugFlagsDestroy()
    }

    fun setListener(listener: FragmentDebugFlagListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_debug_flags, container, false)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter is installed with an empty list before the host is notified, so an
        // updateViewFlags call made from onFragmentDebugFlagsReady finds a GenericAdapter to cast
        // in initRecyclerView.
        setupAdapter()

        // activity ready !
        listener?.onFragmentDebugFlagsReady()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host without the interface fails immediately instead of later when
        // callbacks are due.
        if (context !is FragmentDebugFlagListener) throw IllegalStateException("Should implement FragmentDebugFlagListener")
        listener = context
    }

    override fun onDestroy() {
        // The host is notified before the fragment finishes destroying.
        listener?.onFragmentDebugFlagsDestroy()
        super.onDestroy()
    }

    fun updateViewFlags() {
        // misure is null before any download, after an error or after a connection change; the
        // base measurements then supply a default flag list instead of an empty one.
        val debugFlags = activityViewModel.misure?.estraiDebugFlags(requireContext())
        initRecyclerView(debugFlags ?: Misure.getMisureBase().estraiDebugFlags(requireContext()))
    }

    private fun setupAdapter() {
        val adapter = GenericAdapter(requireActivity())
        adapter.setList(ArrayList())

        val layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
    }

    private fun initRecyclerView(bmsElementList: List<BmsElement>) {
        // Skips the update when the fragment is not attached, since recyclerView would not be
        // available.
        if (!isAdded) return

        val adapter = recyclerView.adapter as GenericAdapter
        adapter.setList(bmsElementList)
        // Posting defers the refresh to the view's message queue, so it runs after any layout pass
        // already under way.
        recyclerView.post {
            adapter.notifyDataSetChanged()
        }
    }
}
