/*
 * Checks the byte-level rules of the BMS library: hex conversion, reading 16-bit Words and pairing
 * them into 32-bit values, how the answer length picks the protocol, how a second-protocol frame
 * is decoded, how request frames are laid out, and which passwords DataManager turns into no code.
 * It also decodes the fixed frame kept by BatteryInfoViewModel.
 */
package eu.talvazo.blelibrary

import com.lanvirio.bms.AppTest
import com.lanvirio.bms.data.DataManager
import com.lanvirio.bms.ui.batteryinfo.BatteryInfoViewModel

import eu.talvazo.blelibrary.bms.BmsOperation
import eu.talvazo.blelibrary.bms.BmsProtocol
import eu.talvazo.blelibrary.bms.Misure
import eu.talvazo.blelibrary.utils.BytesUtils
import eu.talvazo.blelibrary.utils.Word

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

class ProtocolRulesTest : AppTest() {

    /**
     * Two hex bytes, high byte first, as one Word.
     */
    private fun word(hex: String) = BytesUtils.hexStringToByteArray(hex).let { Word(it[0], it[1]) }

    /** The fixed frame that BatteryInfoViewModel keeps for manual checks. */
    private fun viewModelFrame(method: String): Misure =
        ReflectionHelpers.callInstanceMethod(koin<BatteryInfoViewModel>(), method)

    @Test
    fun wordsAndHexStrings() {
        assertArrayEquals(byteArrayOf(0x69, 0x21, 0xC8.toByte()), BytesUtils.hexStringToByteArray("69 21 C8"))
        assertEquals("00 7F 80 FF", BytesUtils.getBytesAsHexString(byteArrayOf(0, 0x7F, 0x80.toByte(), 0xFF.toByte())))
        // A line holds 16 bytes, and the 17th starts a new line.
        assertEquals("01".repeat(16).chunked(2).joinToString(" ") + "\n01",
            BytesUtils.getBytesAsHexStringFormatted(ByteArray(17) { 1 }))

        assertEquals(0xF84B, word("F8 4B").unsignedWordInt)
        // 0xF84B is 63563 unsigned, and 63563 - 65536 = -1973 signed.
        assertEquals(-1973, word("F8 4B").signedWordInt)
        assertEquals(32767, word("7F FF").signedWordInt)
        assertEquals("1000000000000001", word("80 01").asBitsString)
        assertEquals("0000000000000000", Word.zeroWordString)
        // The first word is the high half: 0x0001 and 0x0002 give 0x00010002, and FFFF with 0000
        // gives 0xFFFF0000, which is -65536 signed.
        assertEquals(0x00010002L, Word.getWordsAsUnsignedLong(word("00 01"), word("00 02")))
        assertEquals(0xFFFF0000L, Word.getWordsAsUnsignedLong(word("FF FF"), word("00 00")))
        assertEquals(-65536L, Word.getWordsAsSignedLong(word("FF FF"), word("00 00")))
    }

    @Test
    fun theFirstProtocolFrameGivesItsMeasures() {
        val misure = viewModelFrame("misureTest")
        assertEquals(13, misure.list_celle.size)
        assertEquals("S13P1", misure.list_celle.last().nome)
        assertEquals(79, misure.getCharge())
        assertEquals(41.775, misure.getVoltageTot(), 0.0005)
        assertEquals(-19.73, misure.getCurrent(), 0.0005)
        assertEquals(21, misure.getBattTemperature())
        assertEquals(0, misure.isMasterSlave)
    }

    @Test
    fun theAnswerLengthPicksTheProtocol() {
        // 65 words make 130 bytes; with the 6 header bytes and 1 trailing byte the frame is 137
        // bytes long, and its first byte carries that length.
        val words = IntArray(65)
        words[0] = 25
        words[28] = 55
        words[49] = 0x0001
        // Words 49 and 50 form one 32-bit value, 0x00010D40 = 68928, which is read as 68.928 V.
        words[50] = 0x0D40
        // Bit 3 of word 55 is the transport flag.
        words[55] = 1 shl 3
        val frame = byteArrayOf(137.toByte(), 1, 0, 0, 0, 0) +
            ByteArray(130) { i -> (if (i % 2 == 0) words[i / 2] shr 8 else words[i / 2]).toByte() } + byteArrayOf(0)

        assertEquals(BmsProtocol.Protocol.PROTOCOL_2, BmsProtocol.getProtocol(frame.size))
        // 105 picks the first protocol, and a length of 104 gives no protocol.
        assertEquals(BmsProtocol.Protocol.PROTOCOL_1, BmsProtocol.getProtocol(105))
        assertNull(BmsProtocol.getProtocol(104))
        val misure = BmsOperation.getResponseMisure(
            BmsOperation(BmsProtocol.Protocol.PROTOCOL_2, BmsOperation.Type.DOWNLOAD, ByteArray(0), frame.size, frame))
        assertEquals(true, misure.isNewProtocol)
        assertEquals(25, misure.getBattTemperature())
        assertEquals(55, misure.getCharge())
        assertEquals(68.928, misure.getVoltageTot(), 0.0005)
        assertEquals(true, misure.getIsTransportActive())
    }

    @Test
    fun requestsCarryTheCommandStationCodesAndTheirLength() {
        // The frame is the length, the command, the two station codes as big-endian pairs (300 =
        // 0x01 0x2C), then the last argument; the transport request adds one more byte, 1 for
        // true.
        assertArrayEquals(byteArrayOf(7, 1, 0x01, 0x2C, 0, 42, 3), BmsProtocol.getRequestStato(300, 42, 3))
        assertArrayEquals(byteArrayOf(8, 2, 0, 199.toByte(), 0, 42, 0, 1), BmsProtocol.getRequestTransport(199, 42, 0, true))
    }

    @Test
    fun passwordsOfAnyLengthButSixOrSevenDigitsGiveNoCode() {
        val dataManager = koin<DataManager>()
        // Only strings of six or seven digits can map to a code; other lengths and a non-digit
        // character give -1.
        assertEquals(-1, dataManager.getCodiceCliente("12345"))
        assertEquals(-1, dataManager.getCodiceCliente("12345678"))
        assertEquals(-1, dataManager.getCodiceCliente("12a4567"))
        assertEquals(-1, dataManager.getCodiceCliente(""))
        // the 6-digit table in the sources is empty
        assertEquals(-1, dataManager.getCodiceCliente("123456"))
    }
}
