package ru.cyvezo.transport.api.models.card

import com.google.gson.annotations.SerializedName

/**
 * Настройки карты
 * @property sync Версия синхронизации
 * @property activeOperation Активная операция
 * @property availableOperations Массив операций на карте
 */
data class CardOptionsItem(
	val sync: Int,
	@SerializedName("operation") val activeOperation: CardActiveOperationItem? = null,
	@SerializedName("operations") val availableOperations: List<CardOperationItem>? = null,
)
