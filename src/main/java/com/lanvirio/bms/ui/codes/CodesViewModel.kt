package com.lanvirio.bms.ui.codes

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lanvirio.bms.data.DataManager
import com.lanvirio.bms.data.model.DeviceCodes

/**
 * The saved codes, kept in step with DataManager after each change.
 */
class CodesViewModel(
    val dataManager: DataManager
) : ViewModel() {

    private val codes = MutableLiveData<List<DeviceCodes>>(dataManager.getDevicesCodes())

    fun observeCodes(): LiveData<List<DeviceCodes>> {
        return codes
    }

    /**
     * Each password becomes a customer code; nothing is saved and false is returned when either
     * code is -1.
     */
    fun addCodes(deviceName: String, password1: String, password2: String): Boolean {
        val code1 = dataManager.getCodiceCliente(password1)
        val code2 = dataManager.getCodiceCliente(password2)
        if (code1 == -1 || code2 == -1) return false
        dataManager.addDeviceCodes(DeviceCodes(deviceName, code1, code2))
        codes.value = dataManager.getDevicesCodes()
        return true
    }

    /**
     * An index outside the list (such as NO_POSITION) changes nothing.
     */
    fun deleteCodes(index: Int) {
        val list = dataManager.getDevicesCodes()
        if (index !in list.indices) return
        list.removeAt(index)
        dataManager.setDevicesCodes(list)
        codes.value = list
    }
}
