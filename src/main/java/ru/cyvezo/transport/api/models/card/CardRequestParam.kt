/*
 * Every field is nullable and defaults to null, so all arguments can be left out.
 */
package ru.cyvezo.transport.api.models.card

data class CardRequestParam(
    val mode: Int? = null,
    val number: String? = null,
    val uid: String? = null,
    val type: Int? = null,
    val sector: Int? = null,
    val image: String? = null
)
