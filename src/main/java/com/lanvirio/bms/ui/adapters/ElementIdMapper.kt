/*
 * Translates the numeric element ids used for BMS values into Android string resource ids for
 * their labels. Ids come in four blocks: 1001–1020, 2001–2011, 3001–3003 and 4001–4006, and no id
 * between the blocks is mapped. GenericAdapter and VoltagesAdapter call it only when an element
 * carries no label text of its own, and they pass the result straight to getString.
 */
package com.lanvirio.bms.ui.adapters

import com.lanvirio.bms.R

object ElementIdMapper {
    /**
     * Returns -1, which names no resource, for any id not listed, e.g. 1021 or 2000.
     */
    fun getStringResId(libElementId: Int): Int = when (libElementId) {
        // The 1xxx ids map to alarm descriptions, with 1001 as the general alarm.
        1001 -> R.string.desc_alarm_bms_all_general
        1002 -> R.string.desc_alarm_bms_max_discharge_current
        1003 -> R.string.desc_alarm_bms_max_discharge_current_2
        1004 -> R.string.desc_alarm_bms_max_charging_current
        1005 -> R.string.desc_alarm_bms_battery_high_temp
        1006 -> R.string.desc_alarm_bms_high_temp
        1007 -> R.string.desc_alarm_bms_master_high_temp
        1008 -> R.string.desc_alarm_bms_max_charging_voltage
        1009 -> R.string.desc_alarm_bms_min_discharge_voltage
        1010 -> R.string.desc_alarm_bms_min_discharge_voltage_stored
        1011 -> R.string.desc_alarm_bms_energy_level_min
        1012 -> R.string.desc_alarm_bms_battery_low_temp_charging
        1013 -> R.string.desc_alarm_bms_min_charging_voltage
        1014 -> R.string.desc_alarm_bms_max_discharge_voltage
        1015 -> R.string.desc_alarm_bms_battery_low_temp_discharge
        1016 -> R.string.desc_alarm_bms_timer_alarm
        1017 -> R.string.desc_alarm_bms_e2prom_alarm
        1018 -> R.string.desc_alarm_bms_serial_alarm
        1019 -> R.string.desc_alarm_bms_precharge_1_alarm
        1020 -> R.string.desc_alarm_bms_precharge_2_alarm
        // The 2xxx ids map to device information labels such as software version, cell count and
        // capacities.
        2001 -> R.string.desc_info_bms_device_type
        2002 -> R.string.desc_info_bms_system_config
        2003 -> R.string.desc_info_bms_sw_version
        2004 -> R.string.desc_info_bms_cells_number
        2005 -> R.string.desc_info_bms_date_hour
        2006 -> R.string.desc_info_bms_charging_cycles
        2007 -> R.string.desc_info_bms_i_max_counter
        2008 -> R.string.desc_info_bms_discharge_duration
        2009 -> R.string.desc_info_bms_charge_duration
        2010 -> R.string.desc_info_bms_nominal_capacity
        2011 -> R.string.desc_info_bms_instant_capacity
        // The 3xxx ids map to the highest, lowest and mean voltage labels.
        3001 -> R.string.desc_voltages_bms_highest
        3002 -> R.string.desc_voltages_bms_lowest
        3003 -> R.string.desc_voltages_bms_mean
        // The 4xxx ids map to the alarm and flag register labels.
        4001 -> R.string.desc_alarm_bms
        4002 -> R.string.desc_alarm1_bms
        4003 -> R.string.desc_alarm_mas
        4004 -> R.string.desc_flg_bms
        4005 -> R.string.desc_flg1_bms
        4006 -> R.string.desc_flg_mas
        else -> -1
    }
}
