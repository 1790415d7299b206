package ru.cyvezo.transport.api.models.card

/**
 * Карта в списке карт
 * @property number Номер карты
 * @property expdate Дата окончания действия карты
 * @property status Статус карты
 * @property profile ID профиля карты
 */
data class CardListItem(
	val number: String,
	val expdate: String? = null,
	val status: Int? = null,
	val profile: Int? = null,
)
