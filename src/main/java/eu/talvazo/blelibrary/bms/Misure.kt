/*
 * Decodes register words read from a battery management system into a Misure snapshot, then turns
 * that snapshot into display lists of labelled values. The companion decoders work on fixed word
 * indexes. getMisure1 handles the older layout with 16 cell slots, and getMisure2 handles the
 * newer one with 20 slots and is also reached through getMisure3. Before any bit is read, they
 * reverse each flag bit string, then fill the fields, the cell list and the alarm codes. The
 * estrai* methods start from fresh base lists of resource ids holding "-" placeholders, write
 * values by position, and remove listed entries when isNewProtocol is false. The alarm-code list
 * must keep the same order as getBaseListAlarms, because estraiAllarmi pairs the two by index.
 */
package eu.talvazo.blelibrary.bms

import android.content.Context
import eu.talvazo.blelibrary.R
import eu.talvazo.blelibrary.utils.Word
import java.util.Collections

/**
 * Holds one decoded snapshot. A fresh instance has every number at zero, empty lists and
 * isMeasured false, and the estrai* methods show only placeholders for it.
 */
class Misure {
    var soc_perc: Int = 0 // state of charge %
    /**
     * getMisure1 derives the total from the cell slots in master-slave mode and from word 45
     * otherwise, while getMisure2 always takes it from words 49 and 50.
     */
    var vbatt_tot: Float = 0F // total voltage V
    var vbatt_mean: Float = 0F // medium voltage V
    var current1: Float = 0F // current A
    var tempcell_PC: Int = 0 // battery temperature °C
    var tempcell2_PC: Int = 0 // second battery temperature °C
    var tempshunt_PC: Int = 0 // Shunt temperature °C
    var tempmas_PC: Int = 0 // master temperature °C
    /**
     * The six alarm and flag strings keep the bit string exactly as asBitsString returned it. The
     * decoders reverse a local copy before reading bits, and estraiDebugFlags shows these
     * unreversed strings as hex.
     */
    var alarm_bms: String = Word.zeroWordString // alarm battery
    var alarm1_bms: String = Word.zeroWordString // alarm battery
    var alarm_mas: String = Word.zeroWordString // alarm master
    var flg_bms: String = Word.zeroWordString // flags battery
    var flg1_bms: String = Word.zeroWordString // flags battery
    var flg_mas: String = Word.zeroWordString // flags master
    var batt_act: Int = 0 // total number of cells
    var cell_blk: Int = 0 // number of cell blocks
    var cellmx_blk: Int = 0 // cell slots reserved for each block
    var cyc_charge: Int = 0 // charging cycle
    var cnt_mxcurr: Int = 0 // Number of times max current reached
    var cmd_charg: Int = 0 // charge command state
    var cmd_attr: Int = 0 // load command state
    var end_charg: Int = 0 // end of charge flag
    var stat_charg: Int = 0 // charge state flag
    var balancing: Boolean = false // balacing state
    var ah_nom: Float = 0F // nominal batt capacity
    /**
     * Both decoders build this from a two-word unsigned value divided by 360000.
     */
    var ah_ist: Float = 0F // residual batt capacity
    /**
     * The clock and duration fields are unpacked from bit fields of single words, and their
     * seconds are always even.
     */
    var anno_rtc: Int = 0 // anno ora rtc
    var mese_rtc: Int = 0 // mese ora rtc
    var giorno_rtc: Int = 0 // giorno ora rtc
    var ore_rtc: Int = 0 // ore ora rtc
    var minuti_rtc: Int = 0 // minuti ora rtc
    var secondi_rtc: Int = 0 // secondi ora rtc
    var ore_soc: Int = 0 // ore soc ora rtc
    var minuti_soc: Int = 0 // minuti soc ora rtc
    var secondi_soc: Int = 0 // secondi soc ora rtc
    var ore_charg: Int = 0 // ore charge ist rtc
    var minuti_charg: Int = 0 // minuti charge ist rtc
    var secondi_charg: Int = 0 // secondi chargeist rtc
    var vers_sw: Float = 0F // versione sw
    /**
     * Balancing bit string: one word in getMisure1, two words joined in getMisure2. Any character
     * that reads as 1 makes balancing true.
     */
    var com_cell: String = Word.zeroWordString + Word.zeroWordString
    /**
     * Holds only the occupied cell slots, in the order the decoder's block walk visits them.
     * estraiValoriCelle maps them by position onto Vbat01, Vbat02 and so on, not by their S/P
     * names.
     */
    var list_celle: ArrayList<Cella> = ArrayList()
    /**
     * Alarm codes per getBaseListAlarms slot: 0 none, 1 alarm, 2 warning only. Index 0 is the
     * general alarm, which is set to 1 when any collected alarm bit is 1.
     */
    var alarm_warning_bms: ArrayList<Int> = ArrayList()
    /**
     * Bit 3 of the reversed flg1_bms string, read by getIsTransportActive.
     */
    var flg_conc: Int = 0
    /**
     * Set true by getMisure1 and getMisure2 (the latter also on its early return). When false, the
     * extractors leave every value as "-".
     */
    var isMeasured: Boolean = false
    /**
     * Set only by getMisure2. When false, the extractors remove the entries listed for that case.
     */
    var isNewProtocol: Boolean = false
    /**
     * Holds 0 or 1. Both decoders also use it to pick the cell voltage divider: 100 when it is 1,
     * 1000 otherwise.
     */
    var isMasterSlave: Int = 0
    var type_sk: Int = 0
    /**
     * batt_act / cell_blk with integer division, or 0 when cell_blk is 0; for example, 7 cells in
     * 2 blocks gives 3.
     */
    var cell_eff: Int = 0
    /**
     * Word 64 in getMisure2. A value of 1 stops decoding right after the two protocol flags are
     * set.
     */
    var ready: Int = 0
    /**
     * Copied from getMisure1's argument; getMisure2 leaves it false.
     */
    var showNewValues: Boolean = false

    /**
     * Builds the voltage list: slot 0 is the highest cell, 1 the lowest, 2 the mean, then one slot
     * per cell. decimals sets the format, so decimals 3 turns 3.3125 into "3.313 V". String.format
     * uses the default locale, so the decimal separator may be a comma. Cell slots beyond the
     * decoded list stay "-".
     */
    fun estraiValoriCelle(context: Context, decimals: Int): ArrayList<BmsElement> {
        var descrizioneCelle = getBaseListVoltages(context)
        val indexStart = context.resources.getInteger(R.integer.desc_voltages_bms_start_battery)
        // These ids belong to Vbat17 to Vbat20, since getBaseListVoltages gives label n the id
        // indexStart + n. They are removed whenever isNewProtocol is false, measured or not.
        val indexToRemove = listOf(indexStart +17, indexStart +18, indexStart +19, indexStart +20)
        if (isMeasured) {
            val pattern = "%." + decimals + "f V"
            try {
                // Collections.max uses Cella's own ordering and throws NoSuchElementException on
                // an empty list; the catch then leaves the highest slot as "-". The lowest slot
                // below works the same way.
                val max = Collections.max(list_celle)
                descrizioneCelle[0].value = String.format(pattern, max.valore)
            } catch (error: Exception) {
            }
            try {
                val min = Collections.min(list_celle)
                descrizioneCelle[1].value = String.format(pattern, min.valore)
            } catch (error: Exception) {
            }
            // The mean comes from vbatt_mean, not from list_celle, and is shown only when at least
            // one cell was decoded.
            if (this.list_celle.size > 0) {
                descrizioneCelle[2].value = String.format(pattern, this.vbatt_mean)
            }
            val totCelle = list_celle.size
            // Cell i goes to slot i + 3, right after the three summary slots. The catch covers a
            // list longer than the 20 cell slots.
            for (i in 0 until totCelle) {
                try {
                    descrizioneCelle[i + 3].value = String.format(pattern, list_celle[i].valore)
                } catch (error: Exception) {
                }
            }
            if (!isNewProtocol) {
                descrizioneCelle = skipBmsElements(descrizioneCelle, indexToRemove)
            }
        } else if (!isNewProtocol) {
            descrizioneCelle = skipBmsElements(descrizioneCelle, indexToRemove)
        }
        return descrizioneCelle
    }

    /**
     * Writes eleven values in the order getBaseListInfo creates its entries, so the two lists must
     * change together. When isNewProtocol is false, device type, system config and both capacities
     * are removed, measured or not. When unmeasured with the new protocol, only the two capacities
     * are removed. When measured with the new protocol, all eleven are kept.
     */
    fun estraiInfoBms(context: Context): ArrayList<BmsElement> {
        var descrizioneInfo = getBaseListInfo(context)
        val indexToRemoveOldProtocol = listOf(context.resources.getInteger(R.integer.desc_info_bms_device_type), context.resources.getInteger(R.integer.desc_info_bms_system_config), context.resources.getInteger(R.integer.desc_info_bms_nominal_capacity), context.resources.getInteger(R.integer.desc_info_bms_instant_capacity))
        val indexToRemoveNewProtocol = listOf(context.resources.getInteger(R.integer.desc_info_bms_nominal_capacity), context.resources.getInteger(R.integer.desc_info_bms_instant_capacity))
        if (isMeasured) {
            // The date reads day/month/year with zero padding, e.g. 15/03/2020, followed by the
            // clock time as hh:mm:ss.
            val dat = "${String.format("%02d", giorno_rtc)}/${String.format("%02d", mese_rtc)}/${String.format("%04d", anno_rtc)}"
            val time = "${String.format("%02d", ore_rtc)}:${String.format("%02d", minuti_rtc)}:${String.format("%02d", secondi_rtc)}"
            val tempSoc = "${String.format("%02d", ore_soc)}:${String.format("%02d", minuti_soc)}:${String.format("%02d", secondi_soc)}"
            val tempCharge = "${String.format("%02d", ore_charg)}:${String.format("%02d", minuti_charg)}:${String.format("%02d", secondi_charg)}"
            var index = 0
            descrizioneInfo[index++].value = "${this.type_sk}"
            // Any isMasterSlave value other than 1 reads as standalone.
            descrizioneInfo[index++].value = "${if (this.isMasterSlave == 1) "Master-slave" else "Standalone"}"
            // The version is printed with Float's default text, so a decoded 1.25 shows "1.25".
            descrizioneInfo[index++].value = "${this.vers_sw}"
            descrizioneInfo[index++].value = "${this.cell_eff}"
            descrizioneInfo[index++].value = "$dat $time"
            descrizioneInfo[index++].value = "${this.cyc_charge}"
            descrizioneInfo[index++].value = "${this.cnt_mxcurr}"
            descrizioneInfo[index++].value = tempSoc
            descrizioneInfo[index++].value = tempCharge
            // Capacities use three decimals in the default locale, so 10.0 becomes "10.000 Ah".
            descrizioneInfo[index++].value = String.format("%.3f", this.ah_nom) + " Ah"
            // The last write does not increment; index is 10 here, which is the eleventh entry.
            descrizioneInfo[index].value = String.format("%.3f", this.ah_ist) + " Ah"
            if (!isNewProtocol) {
                descrizioneInfo = skipBmsElements(descrizioneInfo, indexToRemoveOldProtocol)
            }
        } else if (isNewProtocol) {
            descrizioneInfo = skipBmsElements(descrizioneInfo, indexToRemoveNewProtocol)
        } else {
            descrizioneInfo = skipBmsElements(descrizioneInfo, indexToRemoveOldProtocol)
        }
        return descrizioneInfo
    }

    /**
     * Shows the six raw alarm and flag strings as four-digit hex, whatever isMeasured says, at
     * positions 0 to 5 in getBaseListDebugFlags order. Each string must parse as binary, or
     * getFlagsAsHexString throws.
     */
    fun estraiDebugFlags(context: Context): ArrayList<BmsElement> {
        var descrizioneFlag = getBaseListDebugFlags(context)
        val alarmbms = getFlagsAsHexString(this.alarm_bms)
        val alarm1bms = getFlagsAsHexString(this.alarm1_bms)
        val alarmmas = getFlagsAsHexString(this.alarm_mas)
        val flgbms = getFlagsAsHexString(this.flg_bms)
        val flg1bms = getFlagsAsHexString(this.flg1_bms)
        val flgmas = getFlagsAsHexString(this.flg_mas)
        descrizioneFlag[0].value = alarmbms
        descrizioneFlag[1].value = alarm1bms
        descrizioneFlag[2].value = alarmmas
        descrizioneFlag[3].value = flgbms
        descrizioneFlag[4].value = flg1bms
        descrizioneFlag[5].value = flgmas
        return descrizioneFlag
    }


    /**
     * Builds the alarm list, then reorders it by orderList. Ids removed for the older protocol are
     * not found and so are absent from the result.
     */
    fun estraiAllarmiOrdinati(context: Context, orderList: List<Int>): ArrayList<BmsAlarm> {
        val allarmi = estraiAllarmi(context)
        return orderAllarmi(allarmi, orderList)
    }

    /**
     * Pairs base entry i with alarm_warning_bms[i], so a measured object must carry at least as
     * many codes as the base list has entries, in the same order; a shorter list makes the index
     * access throw. When isNewProtocol is false, the skip list removes nine alarm kinds.
     */
    fun estraiAllarmi(context: Context): ArrayList<BmsAlarm> {
        var descrizioneAllarmi = getBaseListAlarms(context)
        val skipList = listOf(context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_current_2), context.resources.getInteger(R.integer.desc_alarm_bms_max_charging_current),
                                context.resources.getInteger(R.integer.desc_alarm_bms_master_high_temp), context.resources.getInteger(R.integer.desc_alarm_bms_min_discharge_voltage_stored),
                                context.resources.getInteger(R.integer.desc_alarm_bms_timer_alarm), context.resources.getInteger(R.integer.desc_alarm_bms_e2prom_alarm),
                                context.resources.getInteger(R.integer.desc_alarm_bms_serial_alarm), context.resources.getInteger(R.integer.desc_alarm_bms_precharge_1_alarm),
                                context.resources.getInteger(R.integer.desc_alarm_bms_precharge_2_alarm))
        if (isMeasured) {
            val totAllarm = descrizioneAllarmi.size
            for (i in 0 until totAllarm) {
                descrizioneAllarmi[i].value = alarm_warning_bms[i]
            }
            if (!isNewProtocol) {
                descrizioneAllarmi = skipAllarmi(descrizioneAllarmi, skipList)
            }
        } else if (!isNewProtocol) {
            descrizioneAllarmi = skipAllarmi(descrizioneAllarmi, skipList)
        }
        return descrizioneAllarmi
    }

    /**
     * Reads the general alarm code at index 0. It throws on an instance whose alarm list is empty,
     * such as one from getMisureBase or from the ready path of getMisure2.
     */
    fun getAlarmGenerale(): Int {
        return alarm_warning_bms[0]
    }

    /**
     * flg_conc holds bit 3 of the reversed flg1_bms, so only a 1 there reports true.
     */
    fun getIsTransportActive(): Boolean {
        return this.flg_conc == 1
    }

    fun getIsBalancingActive(): Boolean {
        return this.balancing
    }

    /**
     * cmd_charg is bit 0 of the reversed flg_bms; cmd_attr, used by getIsLoadActive, is bit 1.
     */
    fun getIsChargerActive(): Boolean {
        return this.cmd_charg == 1
    }

    fun getIsLoadActive(): Boolean {
        return this.cmd_attr == 1
    }

    fun getCharge(): Int {
        return this.soc_perc
    }

    fun getVoltageTot(): Double {
        return this.vbatt_tot.toDouble()
    }

    fun getCurrent(): Double {
        return this.current1.toDouble()
    }

    fun getBattTemperature(): Int {
        return this.tempcell_PC
    }

    /**
     * Only getMisure2 fills tempcell2_PC and tempmas_PC, so objects from getMisure1 report 0 for
     * both.
     */
    fun getBatt2Temperature(): Int {
        return this.tempcell2_PC
    }

    fun getBmsTemperature(): Int {
        return this.tempshunt_PC
    }

    fun getMasterTemperature(): Int {
        return this.tempmas_PC
    }

    companion object {

        /**
         * Display order for alarms, used with estraiAllarmiOrdinati. It names the same twenty
         * resource ids as getBaseListAlarms in another order, so reordering alone drops nothing.
         */
        fun getOrderListAllarmiLanvirio(context: Context): List<Int> {
             return listOf(
                    context.resources.getInteger(R.integer.desc_alarm_bms_all_general),
                     context.resources.getInteger(R.integer.desc_alarm_bms_energy_level_min),
                     context.resources.getInteger(R.integer.desc_alarm_bms_max_charging_voltage),
                     context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_voltage),
                     context.resources.getInteger(R.integer.desc_alarm_bms_min_charging_voltage),
                     context.resources.getInteger(R.integer.desc_alarm_bms_min_discharge_voltage),
                     context.resources.getInteger(R.integer.desc_alarm_bms_min_discharge_voltage_stored),
                     context.resources.getInteger(R.integer.desc_alarm_bms_max_charging_current),
                     context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_current),
                     context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_current_2),
                     context.resources.getInteger(R.integer.desc_alarm_bms_battery_high_temp),
                     context.resources.getInteger(R.integer.desc_alarm_bms_battery_low_temp_charging),
                     context.resources.getInteger(R.integer.desc_alarm_bms_battery_low_temp_discharge),
                     context.resources.getInteger(R.integer.desc_alarm_bms_high_temp),
                     context.resources.getInteger(R.integer.desc_alarm_bms_master_high_temp),
                     context.resources.getInteger(R.integer.desc_alarm_bms_timer_alarm),
                     context.resources.getInteger(R.integer.desc_alarm_bms_e2prom_alarm),
                     context.resources.getInteger(R.integer.desc_alarm_bms_serial_alarm),
                     context.resources.getInteger(R.integer.desc_alarm_bms_precharge_1_alarm),
                     context.resources.getInteger(R.integer.desc_alarm_bms_precharge_2_alarm))
        }

        /**
         * This slot order is the index contract for alarm_warning_bms in both decoders. Adding,
         * removing or moving a slot means changing the matching add calls in getMisure1 and
         * getMisure2. Each call returns a new list whose values are all 0.
         */
        internal fun getBaseListAlarms(context: Context): ArrayList<BmsAlarm> {
            val baseList = ArrayList<BmsAlarm>()
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_all_general), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_current), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_current_2), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_charging_current), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_battery_high_temp), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_high_temp), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_master_high_temp), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_charging_voltage), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_min_discharge_voltage), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_min_discharge_voltage_stored), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_energy_level_min), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_battery_low_temp_charging), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_min_charging_voltage), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_voltage), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_battery_low_temp_discharge), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_timer_alarm), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_e2prom_alarm), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_serial_alarm), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_precharge_1_alarm), 0))
            baseList.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_precharge_2_alarm), 0))
            return baseList
        }

        /**
         * Returns a fresh list on each call, with six entries in the order estraiDebugFlags writes
         * them.
         */
        internal fun getBaseListDebugFlags(context: Context): ArrayList<BmsElement> {
            val baseList = ArrayList<BmsElement>()
            baseList.add(BmsElement(context.resources.getInteger(R.integer.desc_alarm_bms), "-"))
            baseList.add(BmsElement(context.resources.getInteger(R.integer.desc_alarm1_bms), "-"))
            baseList.add(BmsElement(context.resources.getInteger(R.integer.desc_alarm_mas), "-"))
            baseList.add(BmsElement(context.resources.getInteger(R.integer.desc_flg_bms), "-"))
            baseList.add(BmsElement(context.resources.getInteger(R.integer.desc_flg1_bms), "-"))
            baseList.add(BmsElement(context.resources.getInteger(R.integer.desc_flg_mas), "-"))
            return baseList
        }

        /**
         * Returns a fresh list of eleven "-" entries, in the order estraiInfoBms writes them.
         */
        internal fun getBaseListInfo(context: Context): ArrayList<BmsElement> {
            val infoList = ArrayList<BmsElement>()
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_device_type), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_system_config), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_sw_version), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_cells_number), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_date_hour), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_charging_cycles), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_i_max_counter), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_discharge_duration), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_charge_duration), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_nominal_capacity), "-"))
            infoList.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_instant_capacity), "-"))
            return infoList
        }

        /**
         * Three summary entries (highest, lowest, mean), then Vbat01 to Vbat20, with label n
         * carrying id indexStart + n. estraiValoriCelle relies on both these positions and these
         * ids.
         */
        internal fun getBaseListVoltages(context: Context): ArrayList<BmsElement> {
            val baseList = ArrayList<BmsElement>()
            val mean = context.resources.getInteger(R.integer.desc_voltages_bms_mean)
            val min = context.resources.getInteger(R.integer.desc_voltages_bms_lowest)
            val max = context.resources.getInteger(R.integer.desc_voltages_bms_highest)
            baseList.add(BmsElement(max, "-"))
            baseList.add(BmsElement(min, "-"))
            baseList.add(BmsElement(mean, "-"))
            val indexStart = context.resources.getInteger(R.integer.desc_voltages_bms_start_battery)
            for (i in 0..19) {
                // The i + 1 makes labels and ids start at 1: i = 0 gives "Vbat01" with id
                // indexStart + 1.
                baseList.add(BmsElement(indexStart + i + 1, "-", String.format("Vbat%02d", i + 1)))
            }
            return baseList
        }

        /**
         * Returns an unmeasured snapshot, for which the extractors show placeholders.
         */
        fun getMisureBase(): Misure {
            return Misure()
        }

        /**
         * Decodes the older word layout; words must reach index 48, or the array access throws.
         * Slave status comes from whether the station address is in
         * Constants.INDIRIZZI_STAZIONE_1_SLAVE, not from a flag bit. Flag strings are reversed
         * before any bit is read, so getIntFlagAtPosition(x, n) counts from the right-hand end of
         * the received bit string.
         */
        internal fun getMisure1(words: Array<Word>, indrrizzoStazioneLv1: Int, showNewValues: Boolean = false): Misure {
            val misure = Misure()
            misure.isMeasured = true
            misure.showNewValues = showNewValues
            misure.alarm_bms = words[21].asBitsString
            val allarm_bms = getFlagsAsFlagString(misure.alarm_bms)

            misure.alarm1_bms = words[37].asBitsString
            val allarm1_bms = getFlagsAsFlagString(misure.alarm1_bms)

            misure.flg_bms = words[36].asBitsString
            val flg_bms = getFlagsAsFlagString(misure.flg_bms)

            misure.flg1_bms = words[48].asBitsString
            val flg1_bms = getFlagsAsFlagString(misure.flg1_bms)

            misure.com_cell = words[28].asBitsString
            val com_cell = getFlagsAsFlagString(misure.com_cell)

            misure.isMasterSlave = if (Constants.INDIRIZZI_STAZIONE_1_SLAVE.contains(indrrizzoStazioneLv1)) 1 else 0

            misure.tempcell_PC = words[0].signedWordInt

            misure.tempshunt_PC = words[1].signedWordInt

            // Signed hundredths: a raw -1250 gives -12.5.
            misure.current1 = words[2].signedWordInt / 100F

            misure.cnt_mxcurr = words[25].unsignedWordInt

            misure.batt_act = words[31].unsignedWordInt

            misure.cell_blk = words[39].unsignedWordInt

            misure.cellmx_blk = words[46].unsignedWordInt

            misure.cell_eff = if (misure.cell_blk > 0) misure.batt_act / misure.cell_blk else 0

            // A raw cell word of 3312 gives 3.312 in standalone mode or 33.12 in master-slave
            // mode.
            val divider = if (misure.isMasterSlave == 1) 100F else 1000F

            val celle: ArrayList<Float> = ArrayList()
            // Sixteen consecutive words, 4 to 19, are the cell slots of this layout.
            for (i in 0..15) {
                celle.add(words[4 + i].unsignedWordInt / divider)
            }

            // cells are named S<position>P<block>; block j starts at slot cellmx_blk * (j - 1)
            var cursore = 0
            // Trace with cell_blk 2, batt_act 8 and cellmx_blk 8: cell_eff is 4, so block 1 reads
            // slots 0 to 3 as S1P1 to S4P1. The cursor then jumps to 8, block 2 reads slots 8 to
            // 11 as S1P2 to S4P2, j becomes 3 and the walk ends. The cursor check stops the walk
            // early if a block would start past the last slot.
            var tmpEf = 0
            var j = 1
            while (j <= misure.cell_blk && misure.cell_eff > 0 && cursore < celle.size) {
                tmpEf++
                val charSx: String = "S" + (tmpEf) + "P" + (j)
                val tmpCell = Cella(charSx, celle[cursore])
                misure.list_celle.add(tmpCell)
                cursore++
                if (tmpEf == misure.cell_eff) {
                    cursore = misure.cellmx_blk * j
                    j++
                    tmpEf = 0
                }
            }

            // In master-slave mode this sums all sixteen slots, occupied or not, and divides by
            // the block count. Otherwise the total comes from word 45 with the same divider.
            misure.vbatt_tot = if (misure.isMasterSlave == 1) {
                celle.sum() / misure.cell_blk
            } else {
                words[45].unsignedWordInt / divider
            }

            // Always divided by 1000, independent of the master-slave divider.
            misure.vbatt_mean = words[20].unsignedWordInt / 1000F

            // Collects only alarm bits (the first argument of getAlarmWarningValue). Warning bits
            // never reach it, so a warning alone does not raise the general alarm.
            val alarm_list_value = ArrayList<Int>()

            // one entry per slot of getBaseListAlarms, in the same order
            misure.alarm_warning_bms.add(0) // OR generale

            // Each pair reads alarm bit n and its partner bit n + 8 of the same reversed word. For
            // bits 0 and 8, the code is 2 when only bit 8 is set and 1 when bit 0 is set.
            val valueCSX = getIntFlagAtPosition(allarm_bms, 0)
            alarm_list_value.add(valueCSX)
            val valueCPX = getIntFlagAtPosition(allarm_bms, 8)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueCSX, valueCPX))

            misure.alarm_warning_bms.add(0)

            misure.alarm_warning_bms.add(0)

            val valueCCOX = getIntFlagAtPosition(allarm_bms, 1)
            alarm_list_value.add(valueCCOX)
            val valueCCOPX = getIntFlagAtPosition(allarm_bms, 9)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueCCOX, valueCCOPX))

            val valueCSCX = getIntFlagAtPosition(allarm_bms, 2)
            alarm_list_value.add(valueCSCX)
            val valueCSCPX = getIntFlagAtPosition(allarm_bms, 10)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueCSCX, valueCSCPX))

            misure.alarm_warning_bms.add(0)
            val valueTbX = getIntFlagAtPosition(allarm_bms, 3)
            alarm_list_value.add(valueTbX)
            val valueTbPX = getIntFlagAtPosition(allarm_bms, 11)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueTbX, valueTbPX))

            val valueBTX = getIntFlagAtPosition(allarm_bms, 4)
            alarm_list_value.add(valueBTX)
            val valueBTPX = getIntFlagAtPosition(allarm_bms, 12)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueBTX, valueBTPX))

            val valuePSX = getIntFlagAtPosition(allarm1_bms, 3)
            alarm_list_value.add(0)
            getAlarmWarningValue(valuePSX, 0)
            misure.alarm_warning_bms.add(0)

            val valueSTX = getIntFlagAtPosition(allarm_bms, 5)
            alarm_list_value.add(valueSTX)
            val valueSTPX = getIntFlagAtPosition(allarm_bms, 13)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueSTX, valueSTPX))

            val valueHPX = getIntFlagAtPosition(allarm_bms, 6)
            alarm_list_value.add(valueHPX)
            val valueHPPX = getIntFlagAtPosition(allarm_bms, 14)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueHPX, valueHPPX))

            val valueHRX = getIntFlagAtPosition(allarm_bms, 7)
            alarm_list_value.add(valueHRX)
            val valueHRPX = getIntFlagAtPosition(allarm_bms, 15)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueHRX, valueHRPX))

            val valueDOVX = getIntFlagAtPosition(allarm1_bms, 0)
            alarm_list_value.add(valueDOVX)
            val valueDOVNX = getIntFlagAtPosition(allarm1_bms, 8)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueDOVX, valueDOVNX))

            val valueDUVX = getIntFlagAtPosition(allarm1_bms, 1)
            alarm_list_value.add(valueDUVX)
            val valueDUVNX = getIntFlagAtPosition(allarm1_bms, 9)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueDUVX, valueDUVNX))

            val valueSLMX = getIntFlagAtPosition(allarm1_bms, 11)
            alarm_list_value.add(0)
            getAlarmWarningValue(valueSLMX, 0)
            misure.alarm_warning_bms.add(0)

            misure.alarm_warning_bms.add(0)

            misure.alarm_warning_bms.add(0)

            misure.alarm_warning_bms.add(0)

            misure.alarm_warning_bms.add(0)

            misure.alarm_warning_bms.add(0)

            // The general alarm becomes 1 as soon as any collected alarm bit is 1, overwriting the
            // 0 placeholder added first.
            var alarmGenerale = 0
            for (el in alarm_list_value) {
                if (el == 1) {
                    alarmGenerale = 1
                    break
                }
            }
            misure.alarm_warning_bms[0] = alarmGenerale

            misure.soc_perc = words[24].unsignedWordInt

            misure.cyc_charge = words[26].unsignedWordInt

            misure.ah_nom = words[27].unsignedWordInt / 10F

            // Two words are combined into one unsigned value and then scaled: a raw 3600000 gives
            // 10.0.
            val ah_ist_long = Word.getWordsAsUnsignedLong(words[22], words[23])
            misure.ah_ist = ah_ist_long / 360000f

            // The date is packed into 16 characters: 7 for years since 1980, 4 for month and 5 for
            // day. For example, 0101000 0011 01111 gives 2020, 3 and 15. The string must have at
            // least 16 characters, or substring throws.
            val ora = words[29].asBitsString

            misure.anno_rtc = ora.substring(0, 7).toInt(2) + 1980
            misure.mese_rtc = ora.substring(7, 11).toInt(2)
            misure.giorno_rtc = ora.substring(11, 16).toInt(2)


            // Time is packed as 5 bits of hours, 6 of minutes and 5 of seconds halved, so seconds
            // come back even: a field value of 17 gives 34 s.
            val ore = words[30].asBitsString

            misure.ore_rtc = ore.substring(0, 5).toInt(2)
            misure.minuti_rtc = ore.substring(5, 11).toInt(2)
            misure.secondi_rtc = ore.substring(11, 16).toInt(2) * 2


            // Words 34 and 35 use the same time packing, for the SOC and charge durations.
            val oreSoc = words[34].asBitsString

            misure.ore_soc = oreSoc.substring(0, 5).toInt(2)
            misure.minuti_soc = oreSoc.substring(5, 11).toInt(2)
            misure.secondi_soc = oreSoc.substring(11, 16).toInt(2) * 2


            val oreCharge = words[35].asBitsString

            misure.ore_charg = oreCharge.substring(0, 5).toInt(2)
            misure.minuti_charg = oreCharge.substring(5, 11).toInt(2)
            misure.secondi_charg = oreCharge.substring(11, 16).toInt(2) * 2

            // Balancing is marked if any position is set, so the reversal has no effect on this
            // check.
            for (i in 0 until com_cell.length) {
                if (getBooleanFlagAtPosition(com_cell, i)) {
                    misure.balancing = true
                    break
                }
            }

            // Positions in the reversed flg_bms are 0 for charge command, 1 for load command, 4
            // for charge state and 10 for end of charge.
            misure.stat_charg = getIntFlagAtPosition(flg_bms, 4)

            misure.end_charg = getIntFlagAtPosition(flg_bms, 10)

            misure.cmd_charg = getIntFlagAtPosition(flg_bms, 0)

            misure.cmd_attr = getIntFlagAtPosition(flg_bms, 1)

            // A raw 125 gives version 1.25.
            misure.vers_sw = words[38].unsignedWordInt / 100F

            misure.flg_conc = getIntFlagAtPosition(flg1_bms, 3)

            return misure
        }

        /**
         * Decodes the newer layout, which uses words up to index 64, reads a third flag word for
         * the master and has twenty cell slots. ready is checked first: a value of 1 returns with
         * only isMeasured and isNewProtocol set, so cells and alarm codes stay empty. Slave status
         * here is bit 9 of the reversed flg1_bms.
         */
        internal fun getMisure2(words: Array<Word>): Misure {
            val misure = Misure()
            misure.isMeasured = true
            misure.isNewProtocol = true

            misure.ready = words[64].unsignedWordInt
            if (misure.ready == 1)
                return misure

            misure.alarm_bms = words[25].asBitsString
            val allarm_bms = getFlagsAsFlagString(misure.alarm_bms)

            misure.alarm1_bms = words[41].asBitsString
            val allarm1_bms = getFlagsAsFlagString(misure.alarm1_bms)

            misure.alarm_mas = words[60].asBitsString
            val alrm_mas = getFlagsAsFlagString(misure.alarm_mas)

            misure.flg_bms = words[40].asBitsString
            val flg_bms = getFlagsAsFlagString(misure.flg_bms)

            misure.flg1_bms = words[55].asBitsString
            val flg1_bms = getFlagsAsFlagString(misure.flg1_bms)

            misure.flg_mas = words[61].asBitsString
            getFlagsAsFlagString(misure.flg_mas)

            // Two words are joined into one balancing string before it is reversed.
            misure.com_cell = words[32].asBitsString + words[33].asBitsString
            val com_cell = getFlagsAsFlagString(misure.com_cell)

            misure.isMasterSlave = getIntFlagAtPosition(flg1_bms, 9)

            misure.tempcell_PC = words[0].signedWordInt

            misure.tempcell2_PC = words[48].signedWordInt

            misure.tempshunt_PC = words[1].signedWordInt

            misure.tempmas_PC = words[62].signedWordInt
            // Bit 8 of the reversed flg1_bms selects a signed two-word current from words 2 and 3;
            // otherwise word 2 alone is used. Both are in hundredths, so a raw 150000 gives
            // 1500.0.
            misure.current1 = if (getIntFlagAtPosition(flg1_bms, 8) == 1)
                Word.getWordsAsSignedLong(words[2], words[3]) / 100F
            else
                words[2].signedWordInt / 100F

            misure.vbatt_mean = words[24].unsignedWordInt / 1000F
            // The total always comes from the two-word value in words 49 and 50 divided by 1000,
            // unlike getMisure1, which sums the cells in master-slave mode.
            misure.vbatt_tot = Word.getWordsAsUnsignedLong(words[49], words[50]) / 1000F

            misure.cnt_mxcurr = words[29].unsignedWordInt

            misure.batt_act = words[53].unsignedWordInt

            misure.cell_blk = words[43].unsignedWordInt

            misure.cellmx_blk = words[54].unsignedWordInt

            misure.cell_eff = if (misure.cell_blk > 0) misure.batt_act / misure.cell_blk else 0

            val divider = if (misure.isMasterSlave == 1) 100F else 1000F

            val celle: ArrayList<Float> = ArrayList()
            // Twenty slots come from words 4 to 23. The block walk below matches getMisure1, but
            // its cursor can reach slot 19.
            for (i in 0..19) {
                celle.add(words[4 + i].unsignedWordInt / divider)
            }

            // cells are named S<position>P<block>; block j starts at slot cellmx_blk * (j - 1)
            var tmpEf = 0
            var cursore = 0
            var j = 1
            while (j <= misure.cell_blk && misure.cell_eff > 0 && cursore < celle.size) {
                tmpEf++
                val charSx: String = "S" + (tmpEf) + "P" + (j)
                val tmpCell = Cella(charSx, celle[cursore])
                misure.list_celle.add(tmpCell)
                cursore++
                if (tmpEf == misure.cell_eff) {
                    cursore = misure.cellmx_blk * j
                    j++
                    tmpEf = 0
                }
            }

            // Here every slot pushes its alarm bit into alarm_list_value, so each one can raise
            // the general alarm. The add order must still match getBaseListAlarms.
            val alarm_list_value = ArrayList<Int>()

            // one entry per slot of getBaseListAlarms, in the same order
            misure.alarm_warning_bms.add(0) // OR generale

            val valueCSX = getIntFlagAtPosition(allarm_bms, 0)
            alarm_list_value.add(valueCSX)
            val valueCPX = getIntFlagAtPosition(allarm_bms, 8)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueCSX, valueCPX))

            val valuePSX = getIntFlagAtPosition(allarm1_bms, 6)
            alarm_list_value.add(valuePSX)
            val valuePSNX = getIntFlagAtPosition(allarm1_bms, 14)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valuePSX, valuePSNX))

            val valueTSX = getIntFlagAtPosition(allarm1_bms, 5)
            alarm_list_value.add(valueTSX)
            val valueTSNX = getIntFlagAtPosition(allarm1_bms, 13)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueTSX, valueTSNX))

            val valueCCOX = getIntFlagAtPosition(allarm_bms, 1)
            alarm_list_value.add(valueCCOX)
            val valueCCOPX = getIntFlagAtPosition(allarm_bms, 9)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueCCOX, valueCCOPX))

            val valueCSCX = getIntFlagAtPosition(allarm_bms, 2)
            alarm_list_value.add(valueCSCX)
            val valueCSCPX = getIntFlagAtPosition(allarm_bms, 10)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueCSCX, valueCSCPX))

            // alrm_mas is the reversed master alarm word, read only in this decoder.
            val valueHCX = getIntFlagAtPosition(alrm_mas, 2)
            alarm_list_value.add(valueHCX)
            val valueHCCPX = getIntFlagAtPosition(alrm_mas, 10)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueHCX, valueHCCPX))

            val valueTbX = getIntFlagAtPosition(allarm_bms, 3)
            alarm_list_value.add(valueTbX)
            val valueTbPX = getIntFlagAtPosition(allarm_bms, 11)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueTbX, valueTbPX))

            val valueBtX = getIntFlagAtPosition(allarm_bms, 4)

            alarm_list_value.add(valueBtX)
            val valueBTPX = getIntFlagAtPosition(allarm_bms, 12)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueBtX, valueBTPX))

            // Passing 0 as the warning bit means this slot, and the single-bit slots after it, can
            // only give 0 or 1.
            val valuePSTX = getIntFlagAtPosition(allarm1_bms, 3)
            alarm_list_value.add(valuePSTX)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valuePSTX, 0))

            val valueATX = getIntFlagAtPosition(allarm_bms, 5)
            alarm_list_value.add(valueATX)
            val valueATPX = getIntFlagAtPosition(allarm_bms, 13)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueATX, valueATPX))

            val valueHPX = getIntFlagAtPosition(allarm_bms, 6)
            alarm_list_value.add(valueHPX)
            val valueHPPX = getIntFlagAtPosition(allarm_bms, 14)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueHPX, valueHPPX))

            val valueHRX = getIntFlagAtPosition(allarm_bms, 7)
            alarm_list_value.add(valueHRX)
            val valueHRPX = getIntFlagAtPosition(allarm_bms, 15)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueHRX, valueHRPX))

            val valueDOVX = getIntFlagAtPosition(allarm1_bms, 0)
            alarm_list_value.add(valueDOVX)
            val valueDOVNX = getIntFlagAtPosition(allarm1_bms, 8)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueDOVX, valueDOVNX))

            val valueDUVX = getIntFlagAtPosition(allarm1_bms, 1)
            alarm_list_value.add(valueDUVX)
            val valueDUVNX = getIntFlagAtPosition(allarm1_bms, 9)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueDUVX, valueDUVNX))

            val valueDUOVX = getIntFlagAtPosition(allarm1_bms, 11)
            alarm_list_value.add(valueDUOVX)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueDUOVX, 0))

            val valueDUUVX = getIntFlagAtPosition(allarm1_bms, 12)
            alarm_list_value.add(valueDUUVX)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueDUUVX, 0))

            val valueSLX = getIntFlagAtPosition(allarm1_bms, 7)
            alarm_list_value.add(valueSLX)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueSLX, 0))

            val valueDIX = getIntFlagAtPosition(alrm_mas, 0)
            alarm_list_value.add(valueDIX)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueDIX, 0))

            val valueBTVX =  getIntFlagAtPosition(alrm_mas, 8)
            alarm_list_value.add(valueBTVX)
            misure.alarm_warning_bms.add(getAlarmWarningValue(valueBTVX, 0))

            var alarmGenerale = 0
            for (el in alarm_list_value) {
                if (el == 1) {
                    alarmGenerale = 1
                    break
                }
            }
            misure.alarm_warning_bms[0] = alarmGenerale

            // type_sk exists only in this layout; getMisure1 leaves it 0.
            misure.type_sk = words[56].unsignedWordInt

            misure.soc_perc = words[28].unsignedWordInt

            misure.cyc_charge = words[30].unsignedWordInt

            misure.ah_nom = words[31].unsignedWordInt / 10F

            val ah_ist_long = Word.getWordsAsUnsignedLong(words[26], words[27])
            misure.ah_ist = ah_ist_long / 360000f

            // The date and time words follow the same bit packing as in getMisure1, moved to words
            // 34, 35, 38 and 39.
            val ora = words[34].asBitsString

            misure.anno_rtc = ora.substring(0, 7).toInt(2) + 1980
            misure.mese_rtc = ora.substring(7, 11).toInt(2)
            misure.giorno_rtc = ora.substring(11, 16).toInt(2)


            val ore = words[35].asBitsString

            misure.ore_rtc = ore.substring(0, 5).toInt(2)
            misure.minuti_rtc = ore.substring(5, 11).toInt(2)
            misure.secondi_rtc = ore.substring(11, 16).toInt(2) * 2


            val oreSoc = words[38].asBitsString

            misure.ore_soc = oreSoc.substring(0, 5).toInt(2)
            misure.minuti_soc = oreSoc.substring(5, 11).toInt(2)
            misure.secondi_soc = oreSoc.substring(11, 16).toInt(2) * 2


            val oreCharge = words[39].asBitsString

            misure.ore_charg = oreCharge.substring(0, 5).toInt(2)
            misure.minuti_charg = oreCharge.substring(5, 11).toInt(2)
            misure.secondi_charg = oreCharge.substring(11, 16).toInt(2) * 2

            for (i in 0 until com_cell.length) {
                if (getBooleanFlagAtPosition(com_cell, i)) {
                    misure.balancing = true
                    break
                }
            }

            misure.stat_charg = getIntFlagAtPosition(flg_bms, 4)

            misure.end_charg = getIntFlagAtPosition(flg_bms, 10)

            misure.cmd_charg = getIntFlagAtPosition(flg_bms, 0)

            misure.cmd_attr = getIntFlagAtPosition(flg_bms, 1)

            misure.vers_sw = words[42].unsignedWordInt / 100F

            misure.flg_conc = getIntFlagAtPosition(flg1_bms, 3)

            return misure
        }

        /**
         * Parses the bit string as base 2 and pads the hex text to four digits: "0000000000101010"
         * is 42, hex "2a", formatted "0x  2a", and the spaces become zeros to give "0x002a".
         * Longer hex text is not cut.
         */
        private fun getFlagsAsHexString(flags: String): String {
            val convertedFlags = Integer.toHexString(flags.toInt(2))
            return String.format("0x%4s", convertedFlags).replace(' ', '0')
        }

        /**
         * Reverses the characters so index 0 holds the last received bit character. Every
         * getIntFlagAtPosition call in the decoders works on these reversed strings.
         */
        private fun getFlagsAsFlagString(flags: String): String {
            return StringBuffer(flags).reverse().toString()
        }

        /**
         * The result follows orderList: for each id it takes the first alarm with that resourceId.
         * Ids with no match are skipped, alarms whose id is not listed are left out, and a
         * repeated id adds the same object again. The returned list is new, but its elements are
         * the input objects.
         */
        fun orderAllarmi(alarms: ArrayList<BmsAlarm>, orderList: List<Int>): ArrayList<BmsAlarm> {
            val orderedAllarms = ArrayList<BmsAlarm>()
            val orderListLen = orderList.size
            for (i in 0 until orderListLen) {
                val allarmTmp = alarms.firstOrNull { it.resourceId == orderList[i] }
                if (allarmTmp != null)
                    orderedAllarms.add(allarmTmp)
            }
            val ordered = ArrayList<BmsAlarm>()
            ordered.addAll(orderedAllarms)
            return ordered
        }

        /**
         * Keeps the input order and drops every alarm whose resourceId appears in skipList. An
         * empty skipList returns a new list with all entries.
         */
        fun skipAllarmi(alarms: ArrayList<BmsAlarm>, skipList: List<Int>): ArrayList<BmsAlarm> {
            val skipedRes = ArrayList<BmsAlarm>()
            val orderListLen = alarms.size
            for (i in 0 until orderListLen) {
                if (!skipList.contains(alarms[i].resourceId))
                    skipedRes.add(alarms[i])
            }
            return skipedRes
        }


        /**
         * Applies the same selection rules as orderAllarmi to BmsElement lists.
         */
        fun orderBmsElements(elements: ArrayList<BmsElement>, orderList: List<Int>): ArrayList<BmsElement> {
            val orderedAllarms = ArrayList<BmsElement>()
            val orderListLen = orderList.size
            for (i in 0 until orderListLen) {
                val allarmTmp = elements.firstOrNull { it.resourceId == orderList[i] }
                if (allarmTmp != null)
                    orderedAllarms.add(allarmTmp)
            }
            val ordered = ArrayList<BmsElement>()
            ordered.addAll(orderedAllarms)
            return ordered
        }

        /**
         * Applies the same filtering as skipAllarmi to BmsElement lists; the extractors use it to
         * remove entries when isNewProtocol is false.
         */
        fun skipBmsElements(elements: ArrayList<BmsElement>, skipList: List<Int>): ArrayList<BmsElement> {
            val skipedRes = ArrayList<BmsElement>()
            val orderListLen = elements.size
            for (i in 0 until orderListLen) {
                if (!skipList.contains(elements[i].resourceId))
                    skipedRes.add(elements[i])
            }
            return skipedRes
        }


        /**
         * se all == 1 e wrn == 1 -> 1
         * se all == 0 e wrn == 0 -> 0
         * se all == 1 e wrn == 0 -> 1
         * se all == 0 e wrn == 1 -> 2
         */
        private fun getAlarmWarningValue(all: Int, warn: Int): Int {
            // Inputs other than 0 or 1 match no branch and return 0.
            var v = 0
            if (all == 1 && warn == 0) {
                v = 1
            } else if (all == 1 && warn == 1) {
                v = 1
            } else if (all == 0 && warn == 0) {
                v = 0
            } else if (all == 0 && warn == 1) {
                v = 2
            }
            return v
        }

        /**
         * Reads one character and parses it as binary, so '0' gives 0 and '1' gives 1. Any other
         * character throws NumberFormatException, and a position past the end throws an index
         * exception.
         */
        internal fun getIntFlagAtPosition(flags: String, position: Int): Int {
            return flags[position].toString().toInt(2)
        }

        internal fun getBooleanFlagAtPosition(flags: String, position: Int): Boolean {
            return getIntFlagAtPosition(flags, position) == 1
        }

        /**
         * Words for this layout are decoded exactly as getMisure2 decodes its own.
         */
        internal fun getMisure3(words: Array<Word>): Misure {
            return getMisure2(words)
        }

    }
}
