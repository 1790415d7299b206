/*
 * Holds one FAQ entry; every field, including the integer map, is non-nullable.
 */
package ru.cyvezo.transport.api.models.faq

data class Faq(
    val id: Int,
    val title: String,
    val answer: String,
    val updated: String,
    val map: Int
)
