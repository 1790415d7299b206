package ru.cyvezo.transport.api.models.card

/**
 * Ответ на запрос списка профилей карт
 * @property status Статус выполнения операции
 * @property list Список профилей в виде строки
 */
data class CardProfileListResponse(
	val status: Int,
	val list: String? = null,
)
