package eu.talvazo.blelibrary.utils

/**
 * One big-endian 16-bit word of a BMS frame: high is its first byte, low its second.
 */
class Word(private val high: Byte, private val low: Byte) {

    val unsignedWordInt: Int
        get() = ((high.toInt() and 0xFF) shl 8) or (low.toInt() and 0xFF)

    val signedWordInt: Int
        get() = unsignedWordInt.toShort().toInt()

    /**
     * 16 characters, most significant bit first: 0x8001 gives "1000000000000001".
     */
    val asBitsString: String
        get() = Integer.toBinaryString(unsignedWordInt).padStart(16, '0')

    companion object {
        val zeroWordString = "0".repeat(16)

        /**
         * The high word comes first: (0x0001, 0x0002) gives 0x00010002.
         */
        fun getWordsAsUnsignedLong(high: Word, low: Word): Long =
            (high.unsignedWordInt.toLong() shl 16) or low.unsignedWordInt.toLong()

        fun getWordsAsSignedLong(high: Word, low: Word): Long =
            getWordsAsUnsignedLong(high, low).toInt().toLong()

        /**
         * Pairs the bytes from offset on into words; an odd last byte is left out.
         */
        fun getWords(bytes: ByteArray, from: Int, to: Int): Array<Word> =
            Array((to - from) / 2) { i -> Word(bytes[from + i * 2], bytes[from + i * 2 + 1]) }
    }
}
