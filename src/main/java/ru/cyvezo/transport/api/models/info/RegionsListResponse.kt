package ru.cyvezo.transport.api.models.info

/**
 * Ответ от API со списком регионов
 */
data class RegionsListResponse(
    val status: Int,                      // Статус ответа
    val list: List<RegionItem>? = null    // Список регионов (может отсутствовать)
)
