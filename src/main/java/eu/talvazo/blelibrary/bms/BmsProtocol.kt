package eu.talvazo.blelibrary.bms

/**
 * Frames exchanged with the BMS. Byte 0 of every frame is its whole length. A request then holds
 * the command, the Lv1 and Lv2 station codes (two bytes each, high first), the slave address and
 * any data. An answer echoes the command and the station codes, then carries its words or data and
 * one trailing byte.
 */
object BmsProtocol {

    enum class Protocol {
        PROTOCOL_1,
        PROTOCOL_2,
        PROTOCOL_3
    }

    const val COMMAND_STATO = 0x01
    const val COMMAND_TRANSPORT = 0x02

    /** Bytes before the first word of an answer. */
    const val HEADER_LENGTH = 6

    private const val WORDS_PROTOCOL_1 = 49
    private const val WORDS_PROTOCOL_2 = 65

    fun getRequestStato(lv1: Int, lv2: Int, slave: Int): ByteArray =
        getRequest(COMMAND_STATO, lv1, lv2, slave)

    /**
     * Asks the BMS to set its transport flag to active.
     */
    fun getRequestTransport(lv1: Int, lv2: Int, slave: Int, active: Boolean): ByteArray =
        getRequest(COMMAND_TRANSPORT, lv1, lv2, slave, if (active) 1 else 0)

    private fun getRequest(command: Int, lv1: Int, lv2: Int, slave: Int, vararg data: Int): ByteArray {
        val body = intArrayOf(command, lv1 shr 8, lv1, lv2 shr 8, lv2, slave) + data
        return ByteArray(body.size + 1) { i -> (if (i == 0) body.size + 1 else body[i - 1]).toByte() }
    }

    /**
     * The answer's length tells its protocol: 49 words for PROTOCOL_1, 65 for PROTOCOL_2. Any
     * other length gives null.
     */
    fun getProtocol(responseLength: Int): Protocol? = when (responseLength) {
        HEADER_LENGTH + WORDS_PROTOCOL_1 * 2 + 1 -> Protocol.PROTOCOL_1
        HEADER_LENGTH + WORDS_PROTOCOL_2 * 2 + 1 -> Protocol.PROTOCOL_2
        else -> null
    }

    fun getCommand(response: ByteArray): Int = response.getOrElse(1) { -1 }.toInt()

    /**
     * The transport answer's data byte: 1 when transport is active.
     */
    fun getTransportFlag(response: ByteArray): Boolean = response[HEADER_LENGTH].toInt() == 1
}
