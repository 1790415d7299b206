/*
 * Carries a single card string as the body of a favorite-card edit request.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardEditRequestBody(val card: String)
