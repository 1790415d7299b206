/*
 * Answers NFC card-emulation commands for the virtual card. Each incoming APDU is logged and
 * passed to an APDU worker that is built on the first command around a card worker and a new
 * crypto worker. The worker's response is then logged and returned. When the app state reports the
 * card as unavailable, the service returns a fixed two-byte error status instead of processing the
 * command.
 */
package ru.cyvezo.transport.virtualcard

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.Logging
import ru.cyvezo.transport.App

class HCEService : HostApduService() {

    var cardWorker: VirtualCipurseCardWorkerImpl? = null
    var apduWorker: VirtualCipurseAPDUWorker? = null

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        // Лог
        Logging.log("HCE_EMULATOR", "ACTIVE", false)

        Logging.log("APDU_CMD", HexUtils.toHex(commandApdu), false)

        if (cardWorker == null) {
            cardWorker = VirtualCipurseCardWorkerImpl()
        }

        // Created once and reused for later commands, so the card worker's state carries over
        // between them.
        if (apduWorker == null) {
            apduWorker = VirtualCipurseAPDUWorkerImpl(
                    cardWorker = cardWorker!!,
                    cryptoWorker = VirtualCipurseCryptoWorkerImpl()
            )
        }

        return if (checkCardAvailable( cardWorker = cardWorker!!)) {
            val response = apduWorker!!.processAPDU(commandApdu)
            Logging.log("APDU_RES", HexUtils.toHex(response), false)
            return response
        } else  CryptoUtils2.hexToBytes("6A82")
    }

    override fun onDeactivated(reason: Int) {
        Logging.log("HCE_EMULATOR", "DEACTIVATED", false)
    }

    private fun checkCardAvailable(cardWorker: VirtualCipurseCardWorker): Boolean {
        try {
            val cardState = App.cardState
            // A positive state other than 3 enables the card outright. For example, 1 returns
            // true, while 0, 3 or a negative value depends on whether the card screen is visible.
            if (cardState != 3 && cardState > 0) {
                return true
            }
            return App.isCardScreenVisible
        } catch (e: Exception) {}
        return false
    }
}
