package nfc

/**
 * Where and when the NFC state was last recorded; cleared when the device's NFC setting changes.
 */
object NfcState {
    @JvmField
    var location: String? = null

    @JvmField
    var time: Long? = null
}
