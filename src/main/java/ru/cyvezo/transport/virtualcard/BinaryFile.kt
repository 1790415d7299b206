package ru.cyvezo.transport.virtualcard

/**
 * Описывает бинарный файл на карте
 */
data class BinaryFile (
        val data: ByteArray,
)
