/*
 * Fills the assistance screen once the host activity exists. It reads the device the shared
 * AssistanceViewModel reports as connected and shows its name and address, or "-" for each when
 * there is none, plus a session code from Commons.generateSessionId. The host must implement
 * FragmentAssistanceListener, which onAttach checks, and is told when the screen is ready and when
 * it is destroyed.
 */
package com.lanvirio.bms.ui.assistance.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lanvirio.bms.R
import com.lanvirio.bms.ui.assistance.AssistanceViewModel
import com.lanvirio.bms.ui.base.BaseFragment
import com.lanvirio.bms.utils.Commons

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Shows the connected device and the code of this support session, which the user reads to the
 * support operator.
 */
class FragmentAssistance : BaseFragment() {

    interface FragmentAssistanceListener {
        fun onFragmentAssistanceReady()
        fun onFragmentAssistanceDestroy()
    }

    private var listener: FragmentAssistanceListener? = null

    private lateinit var root: View
    /**
     * sharedViewModel gives the activity's instance, the one that holds the BLE connection.
     */
    private val activityViewModel: AssistanceViewModel by sharedViewModel()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is FragmentAssistanceListener) {
            // Fails at attach time, so listener is never left null on a host that lacks the
            // interface.
            throw IllegalStateException("Should implement FragmentAssistanceListener")
        }
        listener = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_assistance, container, false)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val device = activityViewModel.getConnectedDevice()
        root.findViewById<TextView>(R.id.text_device_name).text = device?.name ?: "-"
        root.findViewById<TextView>(R.id.text_mac).text = device?.address ?: "-"
        // generateSessionId is called again each time this fragment's view is set up, for instance
        // after the activity replaces the fragment.
        root.findViewById<TextView>(R.id.text_session_code).text = Commons.generateSessionId()
        listener?.onFragmentAssistanceReady()
    }

    override fun onDestroy() {
        listener?.onFragmentAssistanceDestroy()
        super.onDestroy()
    }
}
