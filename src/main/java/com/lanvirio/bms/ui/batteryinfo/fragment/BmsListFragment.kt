package com.lanvirio.bms.ui.batteryinfo.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvirio.bms.R
import com.lanvirio.bms.ui.base.BaseFragment
import com.lanvirio.bms.ui.batteryinfo.BatteryInfoViewModel

import eu.talvazo.blelibrary.bms.Misure

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * A tab that lists one of the latest Misure's lists, or the base Misure's when there is none. Its
 * adapter is installed before onReady, as FragmentDebugFlags does.
 */
abstract class BmsListFragment<A : RecyclerView.Adapter<*>> : BaseFragment() {

    protected val activityViewModel: BatteryInfoViewModel by sharedViewModel()
    private lateinit var recyclerView: RecyclerView
    protected lateinit var adapter: A

    protected abstract fun createAdapter(): A
    protected abstract fun onReady()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_list, container, false)
        recyclerView = root.findViewById(R.id.recyclerView)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        adapter = createAdapter()
        recyclerView.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        onReady()
    }

    /**
     * setList gets the Misure to list from; the change is notified on the view's next turn.
     */
    protected fun showList(setList: (Misure) -> Unit) {
        if (!isAdded) return
        setList(activityViewModel.misure ?: Misure.getMisureBase())
        recyclerView.post {
            adapter.notifyDataSetChanged()
        }
    }
}
