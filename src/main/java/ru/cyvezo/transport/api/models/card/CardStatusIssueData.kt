/*
 * Groups three required, non-nullable strings: uid, key and nonce.
 */
package ru.cyvezo.transport.api.models.card

data class CardStatusIssueData(
    val uid: String,
    val key: String,
    val nonce: String
)
