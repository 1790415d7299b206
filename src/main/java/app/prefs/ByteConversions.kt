package app.prefs

fun ByteArray.toHex(): String = HexUtils.toHex(this)

fun ByteArray.toBase64(): String = HexUtils.toBase64(this)

fun String.decodeBase64(): ByteArray = CryptoUtils2.decodeBase64(this)

fun String.hexToBytes(): ByteArray = CryptoUtils2.hexToBytes(this)

/** Hex of the UTF-8 bytes of the text. */
fun String.toHexString(): String = HexUtils.toHex(CryptoUtils2.toBytes(this))

/** Byte-by-byte XOR of two arrays, as long as the shorter one. */
fun xorBytes(first: ByteArray, second: ByteArray): ByteArray =
    ByteArray(minOf(first.size, second.size)) { (first[it].toInt() xor second[it].toInt()).toByte() }
