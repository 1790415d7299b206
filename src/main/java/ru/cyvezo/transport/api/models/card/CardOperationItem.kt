package ru.cyvezo.transport.api.models.card

/**
 * Доступная операция
 * @property type Тип операции
 * @property series Серия операции
 * @property min Минимальное значение
 * @property max Максимальное значение
 * @property description Описание операции
 */
data class CardOperationItem(
	val type: Int,
	val series: Int,
	val min: Int,
	val max: Int,
	val description: String,
)
