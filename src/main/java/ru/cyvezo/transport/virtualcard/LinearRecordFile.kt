package ru.cyvezo.transport.virtualcard

/**
 * Структура описывающая файл записи
 */
data class LinearRecordFile (
        val records: List<ByteArray>
)
