package ru.cyvezo.transport.api.models.card

/**
 * Ответ на запрос настроек карты
 * @property status Статус выполнения операции
 * @property options Настройки карты в виде строки
 */
data class CardOptionsResponse(
	val status: Int,
	val options: String? = null,
)
