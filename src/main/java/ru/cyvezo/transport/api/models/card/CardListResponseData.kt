package ru.cyvezo.transport.api.models.card

/**
 * Массив карт
 * @property cards Массив карт
 */
data class CardListResponseData(
	val cards: List<CardListItem>,
)
