package ru.cyvezo.transport.api.models.card

/**
 * Цветовой профиль карты
 * @property id Идентификатор профиля
 * @property updated Время обновления профиля
 */
data class CardProfileColor(
	val id: Int,
	val updated: String,
)
