package ru.cyvezo.transport.virtualcard

/**
 * Определяет цвет, соответствующий профилю
 */
data class CardProfileColorChain (
        /**
         * Идентификатор профиля
         */
        val profile: Int,

        /**
         * Идентификатор цвета
         */
        val color: Int
)
