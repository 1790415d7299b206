package ru.cyvezo.transport.virtualcard

/**
 * Хранит информацию выпуска проездного
 */
data class PCardInfo (
        /**
         * данные записи
         */
        val data: String? = null,

        /**
         * дата обновления записи
         */
        val updated: String? = null
)
