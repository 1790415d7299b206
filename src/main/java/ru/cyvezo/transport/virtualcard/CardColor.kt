package ru.cyvezo.transport.virtualcard

/**
 * Описывает объект цвета
 */
data class CardColor (
        /** Идентификатор по которому определяется цвет
         */
        val id: Int,

        /** Hex-код цвета по умолчанию
         */
        val default: String,

        /** изображение плашки
         */
        val artwork: String? = null,

        /** изображение плашки
         */
        val preview: String? = null,

        /** дата обновления цветовой схемы
         */
        val updated: String
)
