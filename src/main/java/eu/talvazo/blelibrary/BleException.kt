package eu.talvazo.blelibrary

/**
 * Errors a request can end with, delivered through BleResponseCallback.onResponseError.
 */
sealed class BleException(message: String) : Exception(message) {
    /** Nothing, or not enough, came back before the request or response timer fired. */
    class NoDeviceResponse : BleException("No response from the device")
    /** The request was sent while no device was connected. */
    class NoDeviceConnected : BleException("No device connected")
    /** The stack refused to write a chunk of the request. */
    class WriteOperation : BleException("Write operation failed")
}
