package ru.cyvezo.transport.api.models.card

/**
 * Настройки карты
 * @property options Настройки карты
 */
data class CardOptionsResponseData(
	val options: CardOptionsItem,
)
