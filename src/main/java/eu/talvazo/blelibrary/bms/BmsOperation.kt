package eu.talvazo.blelibrary.bms

import eu.talvazo.blelibrary.utils.Word

/**
 * One exchange with the BMS: the request sent and the answer received, of responseLength bytes.
 */
class BmsOperation(
    var protocol: BmsProtocol.Protocol,
    val type: Type,
    val request: ByteArray,
    var responseLength: Int,
    var response: ByteArray
) {

    enum class Type {
        DOWNLOAD,
        TRANSPORT
    }

    var indirizzoStazioneLv1: Int = 0

    companion object {

        /**
         * Reads the answer's words, between the header and the trailing byte, by the operation's
         * protocol.
         */
        fun getResponseMisure(operation: BmsOperation): Misure {
            val words = Word.getWords(operation.response, BmsProtocol.HEADER_LENGTH, operation.responseLength - 1)
            return when (operation.protocol) {
                BmsProtocol.Protocol.PROTOCOL_1 -> Misure.getMisure1(words, operation.indirizzoStazioneLv1)
                BmsProtocol.Protocol.PROTOCOL_2 -> Misure.getMisure2(words)
                BmsProtocol.Protocol.PROTOCOL_3 -> Misure.getMisure3(words)
            }
        }
    }
}
