package eu.talvazo.blelibrary.bms

import eu.talvazo.blelibrary.BleManager

/**
 * Sends the BMS requests through BleManager, one at a time, with the station codes set here, and
 * reports each answer or error through BmsResponseCallback.
 */
class BmsManager private constructor(
    private val bleManager: BleManager,
    private val callback: BmsResponseCallback
) {

    interface BmsResponseCallback {
        fun onBmsResponseDownloadSuccess(misure: Misure)
        fun onBmsResponseDownloadError(error: Throwable)
        fun onBmsChangeTransportSuccess(isActive: Boolean)
        fun onBmsChangeTransportError(error: Throwable)
    }

    var indirizzoStazioneLv1: Int = 0
    var indirizzoStazioneLv2: Int = 0
    var indirizzoSlave: Int = 0

    /** The transport flag as the BMS last told it. */
    private var transportActive = false
    private var pendingType = BmsOperation.Type.DOWNLOAD

    companion object {
        fun getBmsManagerLanvirio(bleManager: BleManager, callback: BmsResponseCallback): BmsManager =
            BmsManager(bleManager, callback)
    }

    /**
     * The answer says which request it belongs to by the command it echoes.
     */
    private val responseCallback = object : BleManager.BleResponseCallback {
        override fun onResponseSuccess(bytes: ByteArray) {
            if (BmsProtocol.getCommand(bytes) == BmsProtocol.COMMAND_TRANSPORT) {
                transportActive = BmsProtocol.getTransportFlag(bytes)
                callback.onBmsChangeTransportSuccess(transportActive)
                return
            }
            val misure = try {
                val protocol = BmsProtocol.getProtocol(bytes.size)
                    ?: throw IllegalArgumentException("Unexpected answer of ${bytes.size} bytes")
                val operation = BmsOperation(protocol, BmsOperation.Type.DOWNLOAD, ByteArray(0), bytes.size, bytes)
                operation.indirizzoStazioneLv1 = indirizzoStazioneLv1
                BmsOperation.getResponseMisure(operation)
            } catch (error: Exception) {
                callback.onBmsResponseDownloadError(error)
                return
            }
            transportActive = misure.getIsTransportActive()
            callback.onBmsResponseDownloadSuccess(misure)
        }

        override fun onResponseError(error: Throwable) {
            if (pendingType == BmsOperation.Type.TRANSPORT) callback.onBmsChangeTransportError(error)
            else callback.onBmsResponseDownloadError(error)
        }
    }

    /**
     * Sends the status request; the Misure comes back through onBmsResponseDownloadSuccess.
     */
    fun start() {
        send(BmsOperation.Type.DOWNLOAD, BmsProtocol.getRequestStato(indirizzoStazioneLv1, indirizzoStazioneLv2, indirizzoSlave))
    }

    /**
     * Asks the BMS for the opposite of its last known transport flag.
     */
    fun changeTransportFlag() {
        send(BmsOperation.Type.TRANSPORT, BmsProtocol.getRequestTransport(indirizzoStazioneLv1, indirizzoStazioneLv2, indirizzoSlave, !transportActive))
    }

    /**
     * Stops reporting: a pending request ends inside BleManager, unheard. Cancelling it here would
     * interrupt its writing thread, whose error then has no consumer.
     */
    fun close() {
        bleManager.removeObserverBleResponse()
    }

    private fun send(type: BmsOperation.Type, request: ByteArray) {
        pendingType = type
        bleManager.addObserverBleResponse(responseCallback)
        // The answer's length depends on the protocol, so all that arrives before the response
        // timer fires is taken.
        bleManager.sendRequest(request, -1)
    }
}
