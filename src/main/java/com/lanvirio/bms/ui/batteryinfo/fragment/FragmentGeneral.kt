/*
 * Renders the general tab from the shared BatteryInfoViewModel. updateViewGeneral reads the latest
 * misure and writes each value into its labelled TextView through showValue, which falls back to
 * "-" when misure is null. The host activity calls updateViewGeneral both when this fragment
 * reports it is ready and on each new result. The transport button only forwards the tap to the
 * host, which decides whether to ask the user.
 */
package com.lanvirio.bms.ui.batteryinfo.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.lanvirio.bms.R
import com.lanvirio.bms.ui.base.BaseFragment
import com.lanvirio.bms.ui.batteryinfo.BatteryInfoViewModel
import com.lanvirio.bms.utils.Commons

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Shows the latest measurement's main values, "-" while there is none. The host activity must
 * implement FragmentGeneralListener.
 */
class FragmentGeneral : BaseFragment() {

    private val activityViewModel: BatteryInfoViewModel by sharedViewModel()
    private lateinit var root: View

    private var listener: FragmentGeneralListener? = null

    interface FragmentGeneralListener {
        fun onFragmentGeneralReady()
        fun onFragmentGeneralChangeTransportClicked()
        fun onFragmentGeneralDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_general, container, false)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        root.findViewById<Button>(R.id.button_change_transport).setOnClickListener {
            listener?.onFragmentGeneralChangeTransportClicked()
        }
        // Readiness is reported once root is set, so the host's immediate updateViewGeneral call
        // finds the views.
        listener?.onFragmentGeneralReady()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is FragmentGeneralListener) throw IllegalStateException("Should implement FragmentGeneralListener")
        listener = context
    }

    override fun onDestroy() {
        listener?.onFragmentGeneralDestroy()
        super.onDestroy()
    }

    fun updateViewGeneral() {
        // Skips calls made while the fragment is not attached, when resources and requireContext
        // would throw.
        if (!isAdded) return
        val misure = activityViewModel.misure
        showValue(R.id.text_charge, R.string.label_charge, misure?.let { "${it.getCharge()} %" })
        // Voltage is formatted with 3 decimals and current with 2, each with its unit.
        showValue(R.id.text_voltage, R.string.label_voltage, misure?.let { Commons.getFormattedMeasure(it.getVoltageTot(), 3, "V") })
        showValue(R.id.text_current, R.string.label_current, misure?.let { Commons.getFormattedMeasure(it.getCurrent(), 2, "A") })
        showValue(R.id.text_temp_battery, R.string.label_temp_battery, misure?.let { "${it.getBattTemperature()} °C" })
        showValue(R.id.text_temp_battery_2, R.string.label_temp_battery_2, misure?.let { "${it.getBatt2Temperature()} °C" })
        showValue(R.id.text_temp_bms, R.string.label_temp_bms, misure?.let { "${it.getBmsTemperature()} °C" })
        showValue(R.id.text_temp_master, R.string.label_temp_master, misure?.let { "${it.getMasterTemperature()} °C" })
        showValue(R.id.text_charger, R.string.label_charger, misure?.let { onOff(it.getIsChargerActive()) })
        showValue(R.id.text_load, R.string.label_load, misure?.let { onOff(it.getIsLoadActive()) })
        showValue(R.id.text_balancing, R.string.label_balancing, misure?.let { onOff(it.getIsBalancingActive()) })
        showValue(R.id.text_transport, R.string.label_transport, misure?.let { onOff(it.getIsTransportActive()) })
        // The status enum's ordinal indexes the comm_status array, so the array needs one entry
        // per status in the same order; unlike the rows above, this one shows a value even without
        // misure.
        showValue(R.id.text_comm_status, R.string.label_comm_status, resources.getStringArray(R.array.comm_status)[activityViewModel.communicationStatus.ordinal])
        // A measurement without alarm rows (a BMS still getting ready) shows no general alarm.
        val alarm = misure != null && misure.alarm_warning_bms.isNotEmpty() && misure.getAlarmGenerale() == 1
        root.findViewById<ImageView>(R.id.img_general_alarm).setImageDrawable(ContextCompat.getDrawable(requireContext(),
            if (alarm) R.drawable.ic_alarm_red else R.drawable.ic_alarm_green))
    }

    private fun onOff(active: Boolean) = resources.getString(if (active) R.string.label_on else R.string.label_off)

    private fun showValue(id: Int, @StringRes label: Int, value: String?) {
        // Every label resource must take one format argument, which receives the value or "-".
        root.findViewById<TextView>(id).text = resources.getString(label, value ?: "-")
    }
}
