package ru.cyvezo.transport.api.models.card

/**
 * Настройки карты
 *
 * @property mode Режим;
 * @property sync Версия синхронизации;
 * @property activeOperation Активная операция;
 * @property availableOperations Доступные операции;
 * @property sector Сектор карты;
 * @property cardType Тип карты;
 * @property uid UID карты;
 * @property image Изображение.
 */
data class CardOptions(
	val mode: Int,
	val sync: Int,
	val activeOperation: CardActiveOperationItem? = null,
	val availableOperations: List<CardOperationItem>? = null,
	val sector: Int? = null,
	val cardType: Int? = null,
	val uid: ByteArray? = null,
	val image: ByteArray? = null,
)
