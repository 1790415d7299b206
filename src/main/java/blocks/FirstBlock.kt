package blocks

/** The first AES block (16 bytes) of this array. */
fun ByteArray.firstBlock(): ByteArray = copyOfRange(0, 16)
