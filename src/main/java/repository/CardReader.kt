package repository

/**
 * Every operation suspends, so callers must be in a coroutine.
 */
interface CardReader {
    suspend fun getSectorCount(): Int
    suspend fun selectSector(sector: Int)
    suspend fun getCardNumber(): String
    suspend fun getCardType(): String
    suspend fun authenticate(key: String)
    suspend fun readSector(sector: Int)
    suspend fun writeData(data: String)
    suspend fun sendCommand(cmd: String)
    /**
     * Nullable, unlike getCardNumber, so callers must handle a missing serial.
     */
    suspend fun getSerialNumber(): String?
    suspend fun verifyPin(pin: String)
}
