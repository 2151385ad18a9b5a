/*
 * Checks helpers in Commons, the date formatter and DataManager's list of device codes, along with
 * Misure.getMisureBase, a measure with no data whose extracted lists still hold the rows of the
 * first protocol.
 */
package com.lanvirio.bms.utils

import android.graphics.Color

import com.lanvirio.bms.AppTest
import com.lanvirio.bms.data.DataManager
import com.lanvirio.bms.data.model.DeviceCodes

import eu.talvazo.blelibrary.bms.Misure

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

import java.util.Date
import java.util.TimeZone

class CommonsAndStorageTest : AppTest() {

    @Test
    fun versionsColoursAndMeasures() {
        assertEquals("2.0.1", Commons.getAppVersionName(app))
        assertEquals(10L, Commons.getAppVersionCode(app))
        // The name parts combine as 2·10000 + 0·100 + 1 = 20001; a non-numeric part or fewer than
        // three parts give -1.
        assertEquals(20001, Commons.getAppVersionNameInt("2.0.1"))
        assertEquals(-1, Commons.getAppVersionNameInt("2.x.1"))
        assertEquals(-1, Commons.getAppVersionNameInt("0.0"))
        assertEquals(Color.rgb(0, 0, 128), Commons.getDarkColor(Color.BLUE))
        assertEquals("3.14 V", Commons.getFormattedMeasure(3.14159, 2, "V"))

        val zone = TimeZone.getDefault()
        // The formatter uses the default zone, so the zone is pinned to UTC here and restored in
        // finally so other tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // 27 hours, 4 minutes and 5 seconds after the epoch is 03:04:05 on 2 January 1970.
            assertEquals("1970-01-02T03:04:05", Date(((24 + 3) * 3600 + 4 * 60 + 5) * 1000L).formatDate())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun codesAreAppendedAndReadBackByIndex() {
        val dataManager = koin<DataManager>()
        assertEquals(0, dataManager.getDevicesCodes().size)
        dataManager.addDeviceCodes(DeviceCodes("A", 1, 2))
        dataManager.addDeviceCodes(DeviceCodes("B", 3, 4))

        // Entries keep insertion order: index 1 is B, and an index past the end gives null instead
        // of throwing.
        assertEquals("B", dataManager.getDeviceCodes(1)!!.name)
        assertEquals(3, dataManager.getDeviceCodes(1)!!.code1)
        assertNull(dataManager.getDeviceCodes(2))
    }

    @Test
    fun withoutAMeasureTheListsKeepTheFirstProtocolRows() {
        val base = Misure.getMisureBase()
        assertEquals(11, base.estraiAllarmi(app).size)
        // The size of the cell list depends on the second argument; with 3 it has 19 rows.
        assertEquals(19, base.estraiValoriCelle(app, 3).size)
        assertEquals(7, base.estraiInfoBms(app).size)
        // Every debug flag of the empty measure reads 0x0000.
        assertEquals(listOf("0x0000"), base.estraiDebugFlags(app).map { it.value }.distinct())
    }
}
