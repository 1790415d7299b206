/*
 * Holds an integer sector and non-null number and description strings, none of which has a
 * default.
 */
package ru.cyvezo.transport.api.models.card

data class CardState(
    val sector: Int,
    val number: String,
    val description: String
)
