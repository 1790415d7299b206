package ru.cyvezo.transport.api.models.card

/**
 * Ответ на запрос списка карт
 * @property status Статус выполнения операции
 * @property list Список карт
 */
data class CardListResponse(
	val status: Int,
	val list: List<String>? = null,
)
