package ru.cyvezo.transport.api.models.card

/**
 * Описание сектора
 */
data class CardStateDescription(
    val sectorName: String, // Имя сектора
    val stateDescription: String // Описание состояния
)
