package ru.cyvezo.transport.virtualcard

/**
 * The APDU processor of KZHNOHCEService: the same emulated card, whose image records its readers
 * may also read with class byte 00.
 */
class VirtualKZHNOCipurseAPDUWorkerImpl(
    cardWorker: VirtualCipurseCardWorker,
    cryptoWorker: VirtualCipurseCryptoWorker
) : VirtualCipurseAPDUWorkerImpl(cardWorker, cryptoWorker) {

    override val plainRecordReads = true
}
