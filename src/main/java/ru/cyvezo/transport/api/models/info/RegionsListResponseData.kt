/*
 * Holds regions in a non-null list field named regions, unlike RegionsListResponse.list.
 */
package ru.cyvezo.transport.api.models.info

data class RegionsListResponseData(
    val regions: List<RegionItem>  // Список регионов
)
