/*
 * Emulates the virtual card over NFC using the same flow as the generic service: log each APDU,
 * lazily build the workers, check the app's card state, and either return the worker's response or
 * a fixed error status. The difference is its APDU worker type, which is built around the shared
 * card worker and a crypto worker.
 */
package ru.cyvezo.transport.virtualcard

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.Logging
import ru.cyvezo.transport.App

class KZHNOHCEService : HostApduService() {

    var cardWorker: VirtualCipurseCardWorkerImpl? = null
    var apduWorker: VirtualCipurseAPDUWorker? = null

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        // Лог
        Logging.log("HCE_EMULATOR", "ACTIVE", false)

        Logging.log("APDU_CMD", HexUtils.toHex(commandApdu), false)

        if (cardWorker == null) {
            cardWorker = VirtualCipurseCardWorkerImpl()
        }

        if (apduWorker == null) {
            // The KZHNO worker type is what sets this service's responses apart. It is created
            // once and reused across commands.
            apduWorker = VirtualKZHNOCipurseAPDUWorkerImpl(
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
            // For example, a state of 2 enables the card. A state of 0 or 3 falls through to the
            // visibility flag.
            if (cardState != 3 && cardState > 0) {
                return true
            }
            return App.isCardScreenVisible
        } catch (e: Exception) {}
        return false
    }
}
