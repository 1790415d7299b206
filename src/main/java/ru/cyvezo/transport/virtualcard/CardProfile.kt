package ru.cyvezo.transport.virtualcard

import ru.cyvezo.transport.api.models.card.CardProfileColor

/**
 * Описывает профиль
 */
data class CardProfile (
        /**
         * Идентификатор, по которому определяется профиль
         */
        val id: Int,

        /**
         * Наименовение профиля
         */
        val name: String? = null,

        /**
         * Срок действия проездного
         */
        val period: Int,

        /**
         * Цена покупки проезда
         */
        val issuePrice: Int? = null,

        /**
         * Цена продления проезда
         */
        val extendPrice: Int? = null,

        /**
         * Цвет, соответствующей указанному профилю
         */
        val color: CardProfileColor? = null
)
