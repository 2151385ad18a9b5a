/*
 * Shows a connect screen whose single button either opens the assistance view or asks the host to
 * start a device connection, depending on what the shared AssistanceViewModel reports. The host
 * activity must implement FragmentConnectListener. It hears when the screen is ready, when the
 * connect button is pressed and when the fragment is destroyed. The host can swap between the
 * connect container and the loading container, and every swap rebuilds the button from the current
 * connection state.
 */
package com.lanvirio.bms.ui.assistance.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanvirio.bms.R
import com.lanvirio.bms.ui.assistance.AssistanceViewModel
import com.lanvirio.bms.ui.assistance.SelectedFragment
import com.lanvirio.bms.ui.base.BaseFragment
import com.lanvirio.bms.utils.openBrowserOnClick
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FragmentConnect : BaseFragment() {

    interface FragmentConnectListener {
        fun onFragmentConnectReady()
        fun onFragmentConnectButtonConnectDeviceClicked()
        fun onFragmentConnectDestroy()
    }

    /**
     * Replaces the listener taken from the host in onAttach, so later callbacks go to the given
     * object instead.
     */
    fun setListener(listener: FragmentConnectListener) {
        this.listener = listener
    }

    private var listener: FragmentConnectListener? = null

    private lateinit var root: View
    /**
     * Scoped to the activity, so the fragment and its host read the same connection state.
     */
    private val activityViewModel: AssistanceViewModel by sharedViewModel()


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the interface throws, so this fragment can
        // only live inside such an activity.
        if (context !is FragmentConnectListener) {
            throw IllegalStateException("Should implement FragmentConnectListener")
        }
        listener = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_connect, container, false)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Needs the inflated view, and runs before onFragmentConnectReady so the host sees a
        // configured button when it reacts.
        updateButtonConnect()

        val textPowered: View = requireView().findViewById(R.id.text_powered)
        textPowered.openBrowserOnClick("https://www.bms-vendor.example/home/")
        listener?.onFragmentConnectReady()
    }

    /**
     * Reads isConnected once; the button does not follow later state changes until this is called
     * again. Both branches mark assistance as selected before navigating or asking the host to
     * connect.
     */
    fun updateButtonConnect() {
        val connected = activityViewModel.isConnected()
        if (connected) {
            requireView().findViewById<TextView>(R.id.button_connect_text).text =
                resources.getString(R.string.label_button_goto_assistance)
            requireView().findViewById<ConstraintLayout>(R.id.button_connect).setOnClickListener {
                activityViewModel.setAssistanceSelected(true)
                activityViewModel.goToFragment(SelectedFragment.ASSISTANCE)
            }
        } else {
            requireView().findViewById<TextView>(R.id.button_connect_text).text =
                resources.getString(R.string.label_button_remotecom_connect)
            requireView().findViewById<ConstraintLayout>(R.id.button_connect).setOnClickListener {
                activityViewModel.setAssistanceSelected(true)
                listener?.onFragmentConnectButtonConnectDeviceClicked()
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden container's space in the layout.
     */
    fun showLoadingViewAndHideConnectView() {
        requireView().findViewById<ConstraintLayout>(R.id.container_connect).visibility = View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.container_loading).visibility = View.VISIBLE
        updateButtonConnect()
    }

    fun showConnectViewAndHideLoadingView() {
        requireView().findViewById<ConstraintLayout>(R.id.container_connect).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.container_loading).visibility = View.INVISIBLE
        updateButtonConnect()
    }

    override fun onDestroy() {
        // The host is told before the base teardown runs.
        listener?.onFragmentConnectDestroy()
        super.onDestroy()
    }
}
