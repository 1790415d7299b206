package ru.cyvezo.transport.virtualcard

/**
 * Содержимое записи PCardInfo
 */
data class PCardInfoData (
        /**
         * данные для записи в КТП
         */
        val perso: PCardInfoPerso? = null,

        /**
         * дополнительные данные
         */
        val fields: List<PCardInfoField> = listOf()
)
