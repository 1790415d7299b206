/*
 * Holds fixed byte sequences that are used whole or joined with bytes the caller supplies. Each
 * property is a ByteArray, so val fixes only the reference: the contents stay writable and are
 * shared by every caller, so copy an array before changing it.
 */
package ru.cyvezo.transport.virtualcard

object VirtualCipurseAPDUConst {
    val UPDATE_IDF_PREFIX = byteArrayOf(0x04, 0xD6.toByte(), 0x82.toByte(), 0x00, 0x21, 0x00) //+ Idf (32 Bytes)
    /**
     * Begins with the same two bytes as READ_BF_PREFIX.
     */
    val READ_IDF = byteArrayOf(0x04, 0xB0.toByte(), 0x82.toByte(), 0x00, 0x02, 0x01, 0x20, 0x00)
    val READ_VRF = byteArrayOf(0x04, 0xB2.toByte(), 0x01, 0x1C, 0x02, 0x01, 0x0C, 0x00)
    val READ_IMAGE_POSTFIX = byteArrayOf(0x0c, 0x02, 0x01, 0x10, 0x00)
    val UPDATE_IMAGE_POSTFIX = byteArrayOf(0x0c, 0x11, 0x00)

    /**
     * Its first five bytes equal SELECT_FILE_PREFIX, followed by three more bytes.
     */
    val SELECT_MF = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x3F, 0x00, 0x00)
    val SELECT_FILE_PREFIX = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02) //+ 2 Bytes Id
    val SELECT_SERVICE_PREFIX = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00) //+ 2 Bytes Id

    /**
     * Differs from READ_LF_PREFIX only in its first byte.
     */
    val READ_LF_PREFIX_00 = byteArrayOf(0x00, 0xB2.toByte()) //Длина (+2 Байта)
    val READ_LF_PREFIX = byteArrayOf(0x04, 0xB2.toByte()) //Длина (+2 Байта)
    val READ_BF_PREFIX = byteArrayOf(0x04, 0xB0.toByte()) //Длина или Индекс (+2 Байта)

    val UPDATE_LF_PREFIX = byteArrayOf(0x04, 0xDC.toByte()) //Длина+ (Индекс + Подстрока)
    val UPDATE_BF_PREFIX = byteArrayOf(0x04, 0xD6.toByte()) //(Индекс или длина + Подстрока)

    val CHALLENGE_PREFIX = byteArrayOf(0x00, 0x84.toByte(), 0x00, 0x00, 0x16)
    val AUTH_PREFIX = byteArrayOf(0x00, 0x82.toByte(), 0x00, 0x01, 0x20)

    val FINISH_PREFIX = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x0B)
}
