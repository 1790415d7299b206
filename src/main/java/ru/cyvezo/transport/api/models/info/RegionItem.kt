package ru.cyvezo.transport.api.models.info

/**
 * Модель данных для региона
 */
data class RegionItem(
    val id: Int,                    // ID региона
    val name: String,               // Название региона
    val group: Int = 0              // Группа региона (по умолчанию 0)
)
